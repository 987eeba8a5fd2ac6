/*
 * Parsed VJ picture whose creation time is converted from its timestamp string on each call.
 */
package com.mivilia.hgr.domain;

import com.mivilia.hgr.util.TimeUtils;

import java.util.Date;

public class VJPicture {
    private String id;
    /**
     * The JSON key is pictures, while the getter exposes it as a single Picture.
     */
    private Picture pictures;
    private String created;
    private String mediatype;

    public Date getCreated() {
        return TimeUtils.getDateFromTs(created);
    }

    public Picture getPicture() {
        return pictures;
    }
}
