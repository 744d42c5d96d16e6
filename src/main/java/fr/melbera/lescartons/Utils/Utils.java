package fr.melbera.lescartons.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.Marker;

/**
 * Small view helpers shared by the screens.
 */
public class Utils {

    /**
     * A click on the toolbar cover opens the search panel: the panel, its cover and the city
     * field are shown, the toolbar cover and the logo are hidden, and the keyboard opens.
     */
    public void showSearchVolet(final Context context, final RelativeLayout searchVolet, final View searchCover,
                                final AutoCompleteTextView autoCompleteTextView, final View searchButtonCover,
                                final ImageView logo) {
        searchButtonCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchVolet.setVisibility(View.VISIBLE);
                searchCover.setVisibility(View.VISIBLE);
                autoCompleteTextView.setVisibility(View.VISIBLE);
                searchButtonCover.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);

                autoCompleteTextView.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(autoCompleteTextView, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    public static void hideKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String concatenateName(String firstname, String lastname) {
        return firstname + " " + lastname;
    }

    /**
     * Makes the marker bounce for 1.5 s by moving its anchor back down to its bottom centre.
     */
    public static void markerAnimation(final Marker marker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final long duration = 1500;
        final Interpolator interpolator = new BounceInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = Math.max(1 - interpolator.getInterpolation((float) elapsed / duration), 0);
                marker.setAnchor(0.5f, 1.0f + 2 * t);
                if (t > 0.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
}
