/*
 * Plain data holder for one account's access and refresh token details, its server, and the email,
 * password and Facebook ID fields.
 */
package com.elranor.zippyapi;

public class ZippyAccount {

    public String accessToken;

    public String tokenType;

    public long tokenExpiresIn;

    public long tokenRetrievedAt;

    public String refreshToken;

    public String tokenScope;

    public String server;

    public String email;

    public String encrytedPassword;

    public String facebookID;

}
