package com.elranor.model;

import com.google.gson.annotations.SerializedName;
import com.elranor.zippyapi.Business;

import java.io.Serializable;
import java.util.List;

/**
 * A reward or competition of the Ekka catalogue, read by Gson from RewardCompetitionCollection.
 * Serializable so that it can travel in intent extras.
 */
public class Reward_Competition implements Serializable {

    @SerializedName("id")
    public int id;

    /** "reward", or else a competition. */
    @SerializedName("type")
    public String type;

    @SerializedName("name")
    public String name;

    @SerializedName("image")
    public String image;

    @SerializedName("fine_print")
    public String fine_print;

    @SerializedName("business")
    public Business business;

    @SerializedName("tags")
    public List<String> tags;

    @SerializedName("activations")
    public RewardCompetitionActivation activations;
}
