/* Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor. */
package com.google.android.gms.maps.model;

/** A marker image. The stand-in map is not drawn, so it keeps no bitmap. */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
