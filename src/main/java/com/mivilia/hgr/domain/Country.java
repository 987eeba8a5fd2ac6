/*
 * Immutable value holding a country's name, code and event count, set once by the constructor and
 * read through getters.
 */
package com.mivilia.hgr.domain;

public class Country {
    private String name;
    private int events;
    private String code;

    public Country(String name, String code, int events) {
        this.name = name;
        this.code = code;
        this.events = events;
    }

    public String getName() {
        return name;
    }

    public int getEvents() {
        return events;
    }

    public String getCode() {
        return code;
    }
}
