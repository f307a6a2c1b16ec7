package com.elranor.zippyapi;

/**
 * The response from a ping request
 */
public class PingResponse {

    /**
     * user - The user object response
     */
    public User user;
}
