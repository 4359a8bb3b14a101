// Stand-in for the Google Maps Android API (Play Services is not on this machine): names the
// image resource of a marker.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
