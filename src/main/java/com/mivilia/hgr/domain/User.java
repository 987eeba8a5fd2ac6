package com.mivilia.hgr.domain;

/**
 * Gson model of the signed-in user, as the server returns it and AppPrefs stores it.
 */
public class User {

    private String id;
    private String username;
    private String email;
    private long sequence;

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The user's number as the server gives it; the fourth sound bite of a data selfie shows it.
     */
    public long getSequence() {
        return sequence;
    }
}
