package com.mivilia.hgr.domain;

/**
 * Gson model of the club an event takes place in.
 */
public class Club {

    private String id;
    private String name;
    private String city;
    private String country;

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }
}
