/* Stand-in for Google Play services' com.google.android.gms.location.places.GeoDataApi. */
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Place suggestions and details from Android's Geocoder. A suggestion reads "City, Country" and is
 * its own place id; the details of an id are the coordinates the geocoder gives for that text.
 * A geocoder failure gives status 7 (network error), an id without coordinates status 13.
 */
public class GeoDataApi {

    GeoDataApi() {
    }

    /**
     * Up to 5 places named like the query, each in the filter's country (an address without a
     * country code is kept). A missing country name is the filter country's in the device's
     * language. The bounds are not used.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(final GoogleApiClient client,
            final String query, LatLngBounds bounds, final AutocompleteFilter filter) {
        return new PendingResult<AutocompletePredictionBuffer>() {
            @Override
            protected AutocompletePredictionBuffer compute() {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                try {
                    for (Address address : new Geocoder(client.getContext()).getFromLocationName(query, 5)) {
                        String code = address.getCountryCode();
                        if (code != null && !code.equalsIgnoreCase(filter.mCountry)) {
                            continue;
                        }
                        String name = address.getLocality() != null ? address.getLocality() : address.getFeatureName();
                        String country = address.getCountryName() != null ? address.getCountryName()
                                : new Locale("", filter.mCountry).getDisplayCountry();
                        predictions.add(new AutocompletePrediction(name + ", " + country));
                    }
                } catch (IOException e) {
                    return new AutocompletePredictionBuffer(new Status(7, e.getMessage()), predictions);
                }
                return new AutocompletePredictionBuffer(new Status(0, null), predictions);
            }
        };
    }

    public PendingResult<PlaceBuffer> getPlaceById(final GoogleApiClient client, final String placeId) {
        return new PendingResult<PlaceBuffer>() {
            @Override
            protected PlaceBuffer compute() {
                List<Place> places = new ArrayList<>();
                try {
                    for (Address address : new Geocoder(client.getContext()).getFromLocationName(placeId, 1)) {
                        if (address.hasLatitude() && address.hasLongitude()) {
                            places.add(new Place(new LatLng(address.getLatitude(), address.getLongitude())));
                        }
                    }
                } catch (IOException e) {
                    return new PlaceBuffer(new Status(7, e.getMessage()), places);
                }
                return new PlaceBuffer(places.isEmpty() ? new Status(13, "No place for " + placeId) : new Status(0, null), places);
            }
        };
    }
}
