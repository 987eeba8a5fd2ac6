/*
 * Parsed picture reference with original and thumbnail strings, read through getters only.
 */
package com.mivilia.hgr.domain;

public class Picture {
    private String id;
    private String original;
    private String thumbnail;

    public String getOriginal() {
        return original;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
