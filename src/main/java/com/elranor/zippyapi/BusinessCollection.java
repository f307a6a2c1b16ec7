package com.elranor.zippyapi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A container for a list of businesses
 */
public class BusinessCollection {

    /**
     * A list of Businesses
     */
    @SerializedName("collection")
    public List<Business> businesses;
}
