package com.mivilia.hgr.domain;

/**
 * Event-bus message carrying the reverse-geocoded city and country of the device.
 */
public class EBLocation {

    private String city;
    private String country;

    public EBLocation(String city, String country) {
        this.city = city;
        this.country = country;
    }

    /**
     * "City, Country", or the country alone when the city is unknown.
     */
    @Override
    public String toString() {
        return city != null ? city + ", " + country : country;
    }
}
