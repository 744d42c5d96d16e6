package fr.melbera.lescartons;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import fr.melbera.lescartons.Activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does, on a French device, with the API stand-in running, and saves a
 * PNG of each screen reached to target/screens/. Not part of the test suite: see the README.
 * -Dstart.user=EMAIL starts as that returning user (login stored, slider seen).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR", shadows = CityGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Harness.server();
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            Harness.storeLogin(user);
        }
        // The user has allowed the location when home asked for it, as on an earlier launch
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        for (int screen = 1; activity != null && screen <= 5; screen++) {
            Harness.idle(1500);
            String name = screen + "-" + activity.getClass().getSimpleName();
            System.out.println("screen: " + Harness.screenshot(activity, name));
            final Activity current = activity;
            Harness.idleUntil(() -> shadowOf(current).peekNextStartedActivity() != null, 10000);
            activity = Harness.startNext(current);
        }
    }
}
