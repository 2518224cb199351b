package com.cyberel.socialapp.dataset;

/**
 * A place row of the check-in place search: name, address and coordinates.
 */
public class Location {
    public String name;
    public String address;
    public double latitude;
    public double longitude;

    public Location() {
    }

    public Location(String name, String address, double latitude, double longitude) {
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
