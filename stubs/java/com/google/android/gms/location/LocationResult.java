package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/**
 * Stand-in for the Google Play services client, which needs Play services on a device and can't run here.
 * The locations of one update.
 */
public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
