/* Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions. */
package com.google.android.gms.maps.model;

/**
 * What a marker is made from. The stand-in map is not drawn, so the icon and the anchor are
 * taken but not kept.
 */
public final class MarkerOptions {

    LatLng mPosition;
    String mTitle;
    String mSnippet;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }
}
