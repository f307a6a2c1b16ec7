/*
 * Holds the token response, each field filled by Gson from the JSON key named in its annotation.
 */
package com.elranor.zippyapi;

import com.google.gson.annotations.SerializedName;

/**
 * OAuth2 token answered by POST /security/token.
 */
public class AccessToken {

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("token_type")
    public String tokenType;

    /** Seconds from issue. */
    @SerializedName("expires_in")
    public long expiresIn;

    @SerializedName("refresh_token")
    public String refreshToken;

    @SerializedName("scope")
    public String scope;
}
