package com.elranor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents a collection of reward competitions
 * and can be deserialized from a json object
 */
public class RewardCompetitionCollection {

    /**
     * Filled from the JSON key "collection"; Gson leaves it null if the key is absent.
     */
    @SerializedName("collection")
    public List<Reward_Competition> reward_competitions;

    @SerializedName("timestamp")
    public String timestamp;

    @SerializedName("locations")
    public List<RewardCompetitionLocations> locations;

}
