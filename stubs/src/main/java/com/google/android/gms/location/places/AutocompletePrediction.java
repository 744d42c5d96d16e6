/* Stand-in for Google Play services' com.google.android.gms.location.places.AutocompletePrediction. */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

/**
 * One suggestion: "City, Country". Its place id is that same text, which getPlaceById looks up.
 */
public final class AutocompletePrediction {

    private final String mText;

    AutocompletePrediction(String text) {
        mText = text;
    }

    public String getPlaceId() {
        return mText;
    }

    /** The matched parts are not marked, so the style is not applied. */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return mText;
    }
}
