/*
 * Robolectric shadow of Geocoder. It always reports a geocoder as present and resolves names
 * against three fixed cities. When noBackend is set, getFromLocationName answers null.
 */
package fr.melbera.lescartons;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder for tests and the start launcher: a few French cities by name. */
@Implements(Geocoder.class)
public class CityGeocoder {

    /**
     * Each row is name, latitude and longitude. The coordinates are boxed Doubles, cast back when
     * an Address is built.
     */
    private static final Object[][] CITIES = {
            {"Paris", 48.8566, 2.3522}, {"Lyon", 45.7640, 4.8357}, {"Marseille", 43.2965, 5.3698}};

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** Set by a test: the geocoder has no backend and answers null, as Android's may. */
    static boolean noBackend;

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        if (noBackend) return null;
        List<Address> found = new ArrayList<>();
        for (Object[] city : CITIES) {
            String cityName = (String) city[0];
            // Matching is a case-insensitive prefix test on the text before the first comma, so
            // "lyo" and "Lyon, France" both give Lyon. Null or blank names give an empty list, and
            // results stop at maxResults.
            if (found.size() < maxResults && name != null && !name.trim().isEmpty()
                    && cityName.toLowerCase(Locale.FRANCE).startsWith(name.trim().split(",")[0].toLowerCase(Locale.FRANCE))) {
                Address address = new Address(Locale.FRANCE);
                address.setLocality(cityName);
                address.setFeatureName(cityName);
                address.setCountryName("France");
                address.setAddressLine(0, cityName + ", France");
                address.setLatitude((Double) city[1]);
                address.setLongitude((Double) city[2]);
                found.add(address);
            }
        }
        return found;
    }
}
