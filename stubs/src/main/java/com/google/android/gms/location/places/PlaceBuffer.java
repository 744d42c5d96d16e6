/* Stand-in for Google Play services' com.google.android.gms.location.places.PlaceBuffer. */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Unlike the Play services buffer, offers get but no getCount.
 */
public final class PlaceBuffer implements Result {

    private final Status mStatus;
    private final List<Place> mPlaces;

    PlaceBuffer(Status status, List<Place> places) {
        mStatus = status;
        mPlaces = places;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public Place get(int position) {
        return mPlaces.get(position);
    }

    public void release() {
        mPlaces.clear();
    }
}
