package com.elranor.model;

import com.google.gson.annotations.SerializedName;

/**
 * A place on the Ekka map. Its title matches the first tag of the rewards and competitions held
 * there; logo is the marker icon URL and image the info window's picture URL.
 */
public class RewardCompetitionLocations {

    @SerializedName("title")
    public String title;

    @SerializedName("logo")
    public String logo;

    @SerializedName("image")
    public String image;

    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;
}
