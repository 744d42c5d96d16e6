/*
 * Robolectric tests, run in the French locale with the CityGeocoder shadow installed, that drive
 * the app's start-up and main navigation. They cover the first launch from splash to slider to
 * connection, the bottom bar of MainActivity and its Back handling, keeping the shown screen when
 * the activity is recreated, the launch counting in AppRater, and a stored login when the geocoder
 * has no backend. Each test builds activities through Robolectric and the shared Harness helpers.
 * It then checks the fragment held in R.id.main_content, read through shown(), and the intents and
 * dialogs the shadows record.
 */
package fr.melbera.lescartons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ImageButton;

import fr.melbera.lescartons.Activities.Alert.AlertFragment;
import fr.melbera.lescartons.Activities.Chat.MailBoxFragment;
import fr.melbera.lescartons.Activities.ConnectionActivity;
import fr.melbera.lescartons.Activities.Home.HomeFragment;
import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.Activities.ProfileFragment;
import fr.melbera.lescartons.Activities.Sale.SaleFragment;
import fr.melbera.lescartons.Activities.Slider.SliderActivity;
import fr.melbera.lescartons.Activities.SplashActivity;
import fr.melbera.lescartons.Utils.AppRater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR", shadows = CityGeocoder.class)
public class LaunchTest {

    @Test
    public void firstLaunchGoesFromSplashToSliderToConnection() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Gives the splash its delay before the next started activity is taken. Harness.startNext
        // returns the activity that the given one started, or null when it started none.
        Harness.idle(2500);
        Activity slider = Harness.startNext(splash);
        assertTrue(slider instanceof SliderActivity);

        slider.findViewById(R.id.slider_btn_continue).performClick();
        // Pressing continue stores "ON" under isSliderOn in the Slider preferences. That flag
        // makes the second splash below skip the slider.
        assertEquals("ON", Harness.app().getSharedPreferences("Slider", 0).getString("isSliderOn", ""));
        assertEquals(ConnectionActivity.class.getName(), shadowOf(slider).getNextStartedActivity().getComponent().getClassName());

        // the slider is not shown again: without a login the splash opens the connection
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Harness.idle(2500);
        assertTrue(Harness.startNext(again) instanceof ConnectionActivity);
    }

    @Test
    public void bottomBarShowsEachScreenAndBackFollowsMainActivity() {
        MainActivity main = Harness.loggedIn("camille.martin@example.fr");
        assertTrue(shown(main) instanceof HomeFragment);
        assertTrue(main.findViewById(R.id.nav_search).isSelected());

        // The two arrays run in parallel: clicking buttons[i] must show screens[i] and leave only
        // that button selected. nav_search comes last, so the loop ends back on home.
        int[] buttons = {R.id.nav_profile, R.id.nav_chat, R.id.nav_alert, R.id.nav_sale, R.id.nav_search};
        Class<?>[] screens = {ProfileFragment.class, MailBoxFragment.class, AlertFragment.class, SaleFragment.class, HomeFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Harness.idle(300);
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown(main)));
            for (int button : buttons) {
                assertEquals(button == buttons[i], ((ImageButton) main.findViewById(button)).isSelected());
            }
        }

        // Back on another screen returns home, Back on home asks before quitting
        main.findViewById(R.id.nav_alert).performClick();
        Harness.idle(300);
        // Back from a screen other than home puts HomeFragment back and reselects nav_search
        // instead of closing the activity.
        main.onBackPressed();
        Harness.idle(300);
        assertTrue(shown(main) instanceof HomeFragment);
        assertTrue(main.findViewById(R.id.nav_search).isSelected());
        // A second Back, now on home, opens a confirmation dialog. The activity is not finishing,
        // since nothing has been confirmed yet.
        main.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertNotNull(quit);
        assertTrue(quit.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aRecreatedMainActivityKeepsTheScreenShown() {
        Harness.loggedIn("camille.martin@example.fr");
        // setup() runs create, start and resume. recreate() then destroys and rebuilds the
        // activity as on a configuration change, so the profile screen and its selected button
        // must come back from saved state.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        rotated.get().findViewById(R.id.nav_profile).performClick();
        Harness.idle(300);
        MainActivity main = rotated.recreate().get();
        Harness.idle(300);
        assertTrue(shown(main) instanceof ProfileFragment);
        assertTrue(main.findViewById(R.id.nav_profile).isSelected());
        assertFalse(main.findViewById(R.id.nav_search).isSelected());
        // Back in the rebuilt activity still returns home, so Back handling works after recreation
        // too.
        main.onBackPressed();
        Harness.idle(300);
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void ratingPromptAppearsAfterLaunchesAndNotAfterNever() {
        // A bare Activity is enough for AppRater. The app theme is applied first because the
        // dialog it builds is a support AlertDialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        AppRater.appLaunched(activity);
        AppRater.appLaunched(activity);
        // Two launches show nothing, and the third shows the prompt, so the prompt first appears
        // on the third call to appLaunched.
        assertNull(ShadowDialog.getLatestDialog());
        AppRater.appLaunched(activity);
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        // The negative button is the "never" choice and stores dontShowAgain. ShadowDialog.reset()
        // clears the last dialog, so the null below proves the next launch shows none.
        prompt.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Harness.idle(100);
        ShadowDialog.reset();
        AppRater.appLaunched(activity);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(Harness.app().getSharedPreferences("AppRater", 0).getBoolean("dontShowAgain", false));
    }

    /**
     * Returns the fragment currently in the main content container, which is the screen the bottom
     * bar selected.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    @Test
    public void storedLoginStartsLoadAroundTheFallbackWhenTheGeocoderGivesNull() {
        // Sets up Harness's server and stores a login, so the splash takes the logged-in path
        // instead of opening the connection screen.
        Harness.server();
        Harness.storeLogin("camille.martin@example.fr");
        // noBackend makes the CityGeocoder shadow act as if there were no geocoder, so the city
        // lookup gives null and loading has to use the fallback. The finally block resets this
        // static flag so that later tests are unaffected.
        CityGeocoder.noBackend = true;
        try {
            SplashActivity plain = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // idleUntil runs until the condition holds or 15000 ms pass, and returns whether it
            // held. peek leaves the intent in place for the get on the next line.
            assertTrue(Harness.idleUntil(() -> shadowOf(plain).peekNextStartedActivity() != null, 15000));
            assertEquals(MainActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());

            // An intentFragment extra given to the splash must reach the MainActivity intent
            // unchanged.
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                    new Intent(Harness.app(), SplashActivity.class).putExtra("intentFragment", "ad")).setup().get();
            assertTrue(Harness.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000));
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("ad", next.getStringExtra("intentFragment"));
        } finally {
            CityGeocoder.noBackend = false;
        }
    }
}
