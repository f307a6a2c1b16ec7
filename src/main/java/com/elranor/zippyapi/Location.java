package com.elranor.zippyapi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A location object
 */
public class Location implements Serializable {

    /**
     * The latitude point
     */
    @SerializedName("latitude")
    public double latitude;

    /**
     * The longitude point
     */
    @SerializedName("longitude")
    public double longitude;
}
