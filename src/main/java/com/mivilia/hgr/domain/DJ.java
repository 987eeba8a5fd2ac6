/*
 * Parsed DJ record; getPic flattens the nested picture to its original string and returns null
 * when no picture was supplied.
 */
package com.mivilia.hgr.domain;

public class DJ {

    private String id;
    private String name;
    private Picture picture;

    private String bio;

    public String getName() {
        return name;
    }

    public String getBio() {
        return bio;
    }

    public String getPic() {
        return picture == null ? null : picture.getOriginal();
    }

    public String getId() {
        return id;
    }
}
