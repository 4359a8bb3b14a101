// Stand-in for the Google Maps Android API (Play Services is not on this machine): a camera move
// as data; only the fields its factory call sets are filled.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    public LatLng target;
    public Float zoom;
    public LatLngBounds bounds;
}
