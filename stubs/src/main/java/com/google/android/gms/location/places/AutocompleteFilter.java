/* Stand-in for Google Play services' com.google.android.gms.location.places.AutocompleteFilter. */
package com.google.android.gms.location.places;

/**
 * Keeps suggestions to one country (ISO 3166 code, e.g. "FR"). The geocoder answers places of
 * every type, so the type filter is taken but changes nothing.
 */
public class AutocompleteFilter {

    public static final int TYPE_FILTER_CITIES = 5;

    final String mCountry;

    private AutocompleteFilter(String country) {
        mCountry = country;
    }

    public static class Builder {

        private String mCountry;

        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public Builder setCountry(String country) {
            mCountry = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(mCountry);
        }
    }
}
