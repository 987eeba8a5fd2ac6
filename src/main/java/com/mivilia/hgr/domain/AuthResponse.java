/*
 * Gson-parsed login response; only the id and user id are exposed, and ttl and created are parsed
 * but unread.
 */
package com.mivilia.hgr.domain;

import com.google.gson.annotations.SerializedName;

public class AuthResponse {

    private String id;
    private Long ttl;
    private String created;
    @SerializedName("userId")
    private String userId;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }
}
