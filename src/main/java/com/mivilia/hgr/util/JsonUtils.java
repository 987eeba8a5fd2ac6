/*
 * Parses JSON text with Gson into a JsonObject and reads optional string or long fields. The
 * getters return null when the object is null or the key is absent.
 */
package com.mivilia.hgr.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class JsonUtils {
    public static JsonObject toJsonObject(String json){
        return new Gson().fromJson(json, JsonObject.class);
    }

    public static String getString(JsonObject jsonObject, String key){
        return (jsonObject != null && jsonObject.has(key)) ? jsonObject.get(key).getAsString() : null;
    }

    public static Long getLong(JsonObject jsonObject, String key){
        return (jsonObject != null && jsonObject.has(key)) ? jsonObject.get(key).getAsLong() : null;
    }
}
