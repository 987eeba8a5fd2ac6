/*
 * Parsed user or event picture whose creation time is converted from its timestamp string on each
 * call.
 */
package com.mivilia.hgr.domain;

import com.mivilia.hgr.util.TimeUtils;

import java.util.Date;

public class EventPicture {


    private String id;
    private String mediatype;
    private String type;
    private String userId;
    private String created;
    private String status;
    private String eventId;
    private Picture picture;

    /**
     * Requires created to be present, since it is passed straight to the parser.
     */
    public Date getCreated() {
        return TimeUtils.getDateFromTs(created);
    }

    public Picture getPicture() {
        return picture;
    }
}
