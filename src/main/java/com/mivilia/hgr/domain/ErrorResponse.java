/*
 * Gson model of a server error body whose fields sit inside a nested error object; getters read
 * through it, and getSimpleReason prefers the first field validation message over the general one.
 */
package com.mivilia.hgr.domain;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;

public class ErrorResponse {

    public String getCode() {
        return error != null ? error.code : null;
    }

    /**
     * Requires a parsed error object; unlike getCode, it has no null check.
     */
    public int getStatusCode() {
        return error.statusCode;
    }

    public class Error {
        String message;
        String code;
        int status;
        int statusCode;
        String name;
        JsonObject details;
    }

    private Error error;

    public String getSimpleReason() {
        String reason = null;

        if (error == null)
            return reason;

        // Prefer the first detailed validation message over the generic one
        if (error.details != null) {
            // Details holding messages with an email entry of ["is invalid"] yield "is invalid";
            // only the first entry is read, and a non-array value falls back to message.
            JsonObject details = error.details.getAsJsonObject("messages");
            if (details != null) {
                Iterator<Map.Entry<String, JsonElement>> iterator = details.entrySet().iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, JsonElement> entry = iterator.next();
                    JsonElement element = entry.getValue();
                    if (element.isJsonArray())
                        reason = element.getAsJsonArray().get(0).getAsString();
                }
            }
        }

        if (reason == null) {
            reason = error.message;
        }

        return reason;
    }
}
