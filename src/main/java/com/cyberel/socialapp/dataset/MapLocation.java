/*
 * Pairs a place name with its map centre; the three-argument constructor builds the LatLng from
 * latitude and longitude.
 */
package com.cyberel.socialapp.dataset;

import com.google.android.gms.maps.model.LatLng;

public class MapLocation {
    public String name;

    public LatLng center;

    public MapLocation() {

    }

    public MapLocation(String name, double lat, double lng) {
        this.name = name;
        this.center = new LatLng(lat, lng);
    }
}
