/*
 * Robolectric tests for the city alert: the alert screen stores a city, its coordinates, a day and
 * a time mark in the "Notification" preferences and schedules a repeating alarm, whose broadcast
 * starts NotificationIntentService, which runs an announce check that compares announce creation
 * times with the mark and posts a notification. The tests share state only through those
 * preferences, the shadow alarm manager and the shadow notification manager, reached through the
 * helpers at the bottom. A notification takes two alarm runs: the first run that finds a newer
 * announce sets notifOK to "OK" and moves the mark, and the next run posts it. The helpers
 * openAlert and fireAlarm wrap the clicks, idling and service start that each step needs, in the
 * order the app requires.
 */
package fr.melbera.lescartons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;

import fr.melbera.lescartons.Activities.Ad.AdFragment;
import fr.melbera.lescartons.Activities.Alert.LoadAnnounceTask;
import fr.melbera.lescartons.Activities.Alert.NotificationEventReceiver;
import fr.melbera.lescartons.Activities.Alert.NotificationIntentService;
import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.Activities.SplashActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * French qualifiers make toasts and screen texts resolve to the French strings asserted below, and
 * CityGeocoder replaces the platform geocoder so city lookups give fixed results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR", shadows = CityGeocoder.class)
public class AlertTest {

    /**
     * Value expected in cityGPS once an alert on Lyon is created: latitude and longitude joined by
     * a slash.
     */
    private static final String LYON_GPS = "45.764/4.8357";
    /**
     * Format of the dateToCompare mark; daysAgo and the parse checks use it so stored and expected
     * strings match to the second.
     */
    private static final SimpleDateFormat COMPARE = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.FRANCE);

    @Test
    public void alertIsCreatedShownAgainAndStopped() throws Exception {
        MainActivity main = Harness.loggedIn("camille.martin@example.fr");
        openAlert(main);
        main.findViewById(R.id.alert_create_button).performClick();
        // Creating with an empty field only shows a toast and stores no city.
        assertEquals("Choisissez une ville.", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getString("city", "").isEmpty());

        // typing offers the geocoder's cities, a tap on the suggestion fills the field
        AutoCompleteTextView field = main.findViewById(R.id.alert_autocomplete_city);
        field.requestFocus();
        field.setText("Ly");
        // Suggestions are filtered asynchronously, so the test waits up to 5000 ms for exactly one
        // entry.
        assertTrue(Harness.idleUntil(() -> field.getAdapter().getCount() == 1, 5000));
        field.showDropDown();
        Harness.idle(200);
        // The dropdown must be shown and laid out first, otherwise getChildAt(0) has no row; the
        // list is reached through the view's private mPopup field.
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Lyon, France", field.getText().toString());
        Harness.idle(300);

        // Two seconds of slack, because the mark keeps whole seconds: a click at 12:00:00.900 is
        // stored as 12:00:00, which is earlier than the click time.
        long before = System.currentTimeMillis() - 2000;
        main.findViewById(R.id.alert_create_button).performClick();
        // An animation attached right after the click means the bell is ringing.
        assertNotNull(main.findViewById(R.id.alert_imageView).getAnimation());
        assertTrue(Harness.idleUntil(() -> LYON_GPS.equals(prefs().getString("cityGPS", "")), 5000));
        // The day is stored as yyyy-MM-dd but shown below as dd/MM/yyyy.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).format(new Date());
        assertEquals("Lyon", prefs().getString("city", ""));
        assertEquals(today, prefs().getString("date", ""));
        assertEquals("ON", prefs().getString("notifON", ""));
        assertTrue(COMPARE.parse(prefs().getString("dateToCompare", "")).getTime() >= before);
        String tip = "Alerte active sur Lyon depuis le " + new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(new Date()) + ".";
        assertEquals(tip, text(main, R.id.alert_tv_top));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Repeating interval of three hours, 10,800,000 ms.
        assertEquals(3 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        assertEquals(View.VISIBLE, main.findViewById(R.id.alert_delete_button).getVisibility());

        // another screen and back: the stored alert is shown with its bell
        main.findViewById(R.id.nav_search).performClick();
        Harness.idle(300);
        // Returning to a screen with a stored alert rings the bell again.
        assertTrue(openAlert(main));
        assertEquals(tip, text(main, R.id.alert_tv_top));
        assertEquals(View.GONE, main.findViewById(R.id.alert_autocomplete_city).getVisibility());
        assertTrue(main.findViewById(R.id.alert_delete_button).isEnabled());

        main.findViewById(R.id.alert_delete_button).performClick();
        // Stopping sets each key to an empty string rather than removing it; the "?" default tells
        // the two apart, and the key is the failure message.
        for (String key : new String[] {"city", "date", "dateToCompare", "notifOK", "notifON"}) {
            assertEquals(key, "", prefs().getString(key, "?"));
        }
        main.findViewById(R.id.nav_search).performClick();
        Harness.idle(300);
        // With no stored alert, opening the screen rings nothing.
        assertFalse(openAlert(main));
        assertEquals("Aucune alerte en cours.", text(main, R.id.alert_selected));
        assertTrue(main.findViewById(R.id.alert_create_button).isEnabled());
    }

    @Test
    public void alertTakesTheCityTypedWithoutPickingASuggestion() {
        MainActivity main = Harness.loggedIn("camille.martin@example.fr");
        openAlert(main);
        ((TextView) main.findViewById(R.id.alert_autocomplete_city)).setText("Lyon");
        // Text typed without picking a suggestion is still geocoded and stored as the city.
        main.findViewById(R.id.alert_create_button).performClick();
        assertTrue(Harness.idleUntil(() -> LYON_GPS.equals(prefs().getString("cityGPS", "")), 5000));
        assertEquals("Lyon", prefs().getString("city", ""));
        assertTrue(text(main, R.id.alert_tv_top).startsWith("Alerte active sur Lyon depuis le "));
    }

    @Test
    public void alarmNotifiesAnnounceWhichTheNotificationOpens() throws Exception {
        // No activity runs here; the alarm path must work in a process that only has the stored
        // login.
        start("julien.bernard@example.fr");
        // an alert on Lyon as the screen stores it, set ten days ago
        prefs().edit().putString("city", "Lyon").putString("date", "2026-01-05").putString("cityGPS", LYON_GPS)
                .putString("notifON", "ON").putString("dateToCompare", daysAgo(10)).commit();
        // Schedules the alarm that fireAlarm later peeks and sends.
        NotificationEventReceiver.setupAlarm(Harness.app());

        // First run: the ten-day-old mark lets the two-day-old announce through, so notifOK
        // becomes "OK" but nothing is posted yet.
        fireAlarm();
        assertTrue(Harness.idleUntil(() -> "OK".equals(prefs().getString("notifOK", "")), 5000));
        assertEquals(0, notifications().size());
        // Second run posts the single notification.
        fireAlarm();
        assertTrue(Harness.idleUntil(() -> notifications().size() == 1, 5000));
        Notification notification = notifications().get(0);
        assertEquals("Une nouvelle annonce près de Lyon vous attend !", shadowOf(notification).getContentText());

        // a tap opens the splash, which opens MainActivity on the announce
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // The splash may take a while before starting MainActivity, hence the 15-second limit.
        assertTrue(Harness.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000));
        MainActivity main = (MainActivity) Harness.startNext(splash);
        Harness.idle(500);
        assertTrue(shown(main) instanceof AdFragment);
        assertEquals("Grand déménagement à la Croix-Rousse", text(main, R.id.ad_tv_ad_name));

        // Dismissing the notification fires its delete intent, which starts the service with
        // ACTION_DELETE.
        notification.deleteIntent.send();
        Harness.idle(200);
        assertEquals("ACTION_DELETE", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // stopping the alert cancels the notification; the alarm then posts nothing
        main.findViewById(R.id.nav_alert).performClick();
        Harness.idle(500);
        // Stopping the alert removes the posted notification at once.
        main.findViewById(R.id.alert_delete_button).performClick();
        assertEquals(0, notifications().size());
        // Two runs, since posting needs two; with notifON cleared neither posts anything.
        fireAlarm();
        Harness.idle(1500);
        fireAlarm();
        Harness.idle(1500);
        assertEquals(0, notifications().size());
    }

    @Test
    public void loadAnnounceTaskKeepsOnlyAnnouncesCreatedAfterTheMark() throws Exception {
        start("julien.bernard@example.fr");
        prefs().edit().putString("city", "Lyon").putString("cityGPS", LYON_GPS).putString("notifON", "ON").commit();
        // no mark, or a mark now: nothing is kept
        for (String mark : new String[] {"", COMPARE.format(new Date())}) {
            prefs().edit().putString("dateToCompare", mark).commit();
            // The task runs in the background; nothing changes to wait for, so a fixed 1500 ms
            // pause lets it finish before checking that nothing was stored.
            new LoadAnnounceTask().execute();
            Harness.idle(1500);
            assertEquals("", prefs().getString("notifOK", ""));
            assertEquals("", prefs().getString("announce", ""));
        }

        // a mark between the two Lyon announces (40 and 2 days old): only the newer one is kept
        prefs().edit().putString("dateToCompare", daysAgo(10)).commit();
        new LoadAnnounceTask().execute();
        assertTrue(Harness.idleUntil(() -> "OK".equals(prefs().getString("notifOK", "")), 5000));
        String mark = prefs().getString("dateToCompare", "");
        // An age between one and three days shows the mark moved to the two-day-old announce's
        // creation time, about 172,800,000 ms ago.
        long age = System.currentTimeMillis() - COMPARE.parse(mark).getTime();
        assertTrue(mark, age > 86400000L && age < 3 * 86400000L);

        // the mark is now that announce's creation: the next run notifies, its own answer keeps nothing
        new LoadAnnounceTask().execute();
        // With notifOK set, this run posts; its own scan finds nothing newer than the mark, so
        // notifOK is cleared and the mark stays.
        assertTrue(Harness.idleUntil(() -> notifications().size() == 1, 5000));
        Harness.idle(1000);
        assertEquals("", prefs().getString("notifOK", ""));
        assertEquals(mark, prefs().getString("dateToCompare", ""));
    }

    @Test
    public void alertScreenShowsTheStoredDayInFrenchFormat() {
        MainActivity main = Harness.loggedIn("sophie.dubois@example.fr");
        // The ISO day 2026-03-05 must appear as 05/03/2026.
        prefs().edit().putString("city", "Marseille").putString("date", "2026-03-05").commit();
        assertTrue(openAlert(main));
        assertEquals("Alerte active sur Marseille depuis le 05/03/2026.", text(main, R.id.alert_tv_top));

        // a city without a date is no alert
        prefs().edit().putString("date", "").commit();
        // Leaving and reopening the screen makes it read the preferences again.
        main.findViewById(R.id.nav_search).performClick();
        Harness.idle(300);
        openAlert(main);
        assertEquals("Aucune alerte en cours.", text(main, R.id.alert_selected));
        assertEquals(View.VISIBLE, main.findViewById(R.id.alert_create_button).getVisibility());
    }

    // A process woken by the alarm: the SDK set up by its provider, a stored login, the stand-in server
    private static void start(String email) {
        // Sets up the SDK provider as a real process start would before any app code runs.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Harness.server();
        Harness.storeLogin(email);
    }

    // The alarm's broadcast reaches the receiver, which starts the service; the service is run
    private static void fireAlarm() throws Exception {
        // operation is the alarm's PendingIntent; sending it delivers the broadcast to the
        // receiver.
        alarms().peekNextScheduledAlarm().operation.send();
        Harness.idle(200);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("ACTION_START", service.getAction());
        // Robolectric does not run started intent services on its own, so the test builds the
        // service from the captured intent and handles it directly.
        Robolectric.buildIntentService(NotificationIntentService.class, service).create().handleIntent();
    }

    // Opens the alert screen; gives whether its bell rang as it opened
    private static boolean openAlert(MainActivity main) {
        main.findViewById(R.id.nav_alert).performClick();
        // Runs the fragment transaction now so the alert view exists; the animation is read before
        // idling, as the screen opens.
        main.getSupportFragmentManager().executePendingTransactions();
        boolean rang = main.findViewById(R.id.alert_imageView).getAnimation() != null;
        Harness.idle(500);
        return rang;
    }

    private static String daysAgo(int days) {
        // The long constant keeps the product in long arithmetic: ten days is 864,000,000 ms.
        return COMPARE.format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the same preferences file the app reads, so values
        // written here reach the screen, task and service.
        return Harness.app().getSharedPreferences("Notification", 0);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Harness.app().getSystemService(Context.ALARM_SERVICE));
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) Harness.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Fragment shown(MainActivity main) {
        // The fragment currently placed in the main content container.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
