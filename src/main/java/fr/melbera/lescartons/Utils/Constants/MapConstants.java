package fr.melbera.lescartons.Utils.Constants;

import com.google.android.gms.maps.model.LatLng;

/**
 * Map positions used when no city is known yet.
 */
public class MapConstants {

    // Centre of metropolitan France, shown whole at zoom 5.2
    public static final LatLng FRANCE = new LatLng(46.603354, 1.888334);
}
