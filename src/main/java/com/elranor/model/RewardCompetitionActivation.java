/*
 * Serializable holder whose public fields map to the JSON keys count, last, period, remain and
 * total through Gson annotations.
 */
package com.elranor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RewardCompetitionActivation implements Serializable {

    @SerializedName("count")
    public int count;

    @SerializedName("last")
    public String last;

    @SerializedName("period")
    public String period;

    @SerializedName("remain")
    public int remain;

    @SerializedName("total")
    public int total;

}
