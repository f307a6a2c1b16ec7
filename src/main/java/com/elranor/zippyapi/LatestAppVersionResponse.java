package com.elranor.zippyapi;

import com.google.gson.annotations.SerializedName;

/**
 * All the return information about the latest version
 */
public class LatestAppVersionResponse {

    /**
     * The identifier of the version object itself
     */
    @SerializedName("id")
    public int id;

    /**
     * The application identifier
     */
    @SerializedName("app_id")
    public String appID;

    /**
     * The version of the application
     */
    @SerializedName("version")
    public String version;

    /**
     * Name of the latest version
     */
    @SerializedName("version_name")
    public String versionName;

    /**
     * The file path to the apk
     */
    @SerializedName("binary_uri")
    public String binaryUri;
}
