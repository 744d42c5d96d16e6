/* Stand-in for Google Play services' com.google.android.gms.location.places.Place. */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Only coordinates, unlike Play services' Place.
 */
public final class Place {

    public static final int TYPE_COUNTRY = 1005;

    private final LatLng mLatLng;

    Place(LatLng latLng) {
        mLatLng = latLng;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }
}
