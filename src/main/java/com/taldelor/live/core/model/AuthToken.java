package com.taldelor.live.core.model;

/**
 * A token the platform issued: the access token of a user, and the status of the app or user it
 * was issued to (0: refused).
 */
public class AuthToken {
    private final String accessToken;
    private final int userStatus;

    public AuthToken(String accessToken, int userStatus) {
        this.accessToken = accessToken;
        this.userStatus = userStatus;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getUserStatus() {
        return userStatus;
    }
}
