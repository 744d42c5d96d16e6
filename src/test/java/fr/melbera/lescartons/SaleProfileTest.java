/*
 * Robolectric tests for the sale tips screen, the price calculator and its estimate screen, the
 * profile screen and the parent and child links of StuffTypeModel. Screens are opened through the
 * bottom bar or through MainActivity intents whose intentFragment extra names the fragment.
 * Results are read from views, from toasts, from started intents through nextStarted and
 * assertWeb, and from tracker hits that assertHit finds under the Tracker log tag and then clears.
 * Because of that clearing, each assertHit only sees hits logged since the previous one. The
 * estimation rule itself is tested by calling the private static Calculator.estimatePrice through
 * reflection.
 */
package fr.melbera.lescartons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import fr.melbera.lescartons.Activities.Calculator.CalculatorEstimateFragment;
import fr.melbera.lescartons.Activities.Calculator.CalculatorFragment;
import fr.melbera.lescartons.Activities.ConnectionActivity;
import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.Activities.Sale.SaleFragment;
import fr.melbera.lescartons.Models.Models.StuffTypeModel;
import fr.melbera.lescartons.Models.Models.TranslationModel;
import fr.melbera.lescartons.Singletons.CartonsSingleton;
import fr.melbera.lescartons.Singletons.ChatSingleton;
import fr.melbera.lescartons.Singletons.UserSingleton;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The fr-rFR qualifier makes getString return the French texts that the toasts, labels and hit
 * messages are compared against.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR", shadows = CityGeocoder.class)
public class SaleProfileTest {

    /**
     * Login given to Harness.loggedIn by the tests that need a signed-in user.
     */
    private static final String CAMILLE = "camille.martin@example.fr";

    @Test
    public void saleTipsShowAndLinkToCreationAndCalculator() {
        MainActivity main = Harness.loggedIn(CAMILLE);
        main.findViewById(R.id.nav_sale).performClick();
        Harness.idle(300);
        assertTrue(shown(main) instanceof SaleFragment);
        // Opening the sale screen must log a screenview hit under the screen name Vendre.
        assertHit("Vendre", "type=screenview");

        // Tip two carries a link span. Tip three has the corail colour and two typeface spans that
        // meet at character 8: the colour span and the first font span end there, and the second
        // font span starts there.
        Spanned two = (Spanned) textOf(main, R.id.sale_tv_tip_two);
        assertEquals("https://www.moving-app.example/comment-ca-marche/guide-belle-annonce", two.getSpans(0, two.length(), URLSpan.class)[0].getURL());
        Spanned three = (Spanned) textOf(main, R.id.sale_tv_tip_three);
        ForegroundColorSpan colour = three.getSpans(0, three.length(), ForegroundColorSpan.class)[0];
        assertEquals(main.getResources().getColor(R.color.cartons_corail), colour.getForegroundColor());
        assertEquals(8, three.getSpanEnd(colour));
        SaleFragment.CustomTypefaceSpan[] fonts = three.getSpans(0, three.length(), SaleFragment.CustomTypefaceSpan.class);
        assertEquals(8, three.getSpanEnd(fonts[0]));
        assertEquals(8, three.getSpanStart(fonts[1]));

        // This button opens the listing creation page in a browser intent and logs its own hit.
        main.findViewById(R.id.signup_btn_validate).performClick();
        assertWeb(main, "https://www.moving-app.example/creation-videappart");
        assertHit("Vendre", text(R.string.analytics_create_VA_sale));

        main.findViewById(R.id.btn_calculator).performClick();
        assertHit("Vendre", text(R.string.analytics_goto_calculator));
        // The calculator opens as a new MainActivity instead of a fragment swap, so it is taken
        // from the started intent.
        MainActivity calc = (MainActivity) Harness.startNext(main);
        assertTrue(shown(calc) instanceof CalculatorFragment);
    }

    @Test
    public void calculatorEstimatesThenEstimateScreenShowsItAndStartsAgain() {
        MainActivity main = Harness.loggedIn(CAMILLE);
        main.findViewById(R.id.nav_sale).performClick();
        Harness.idle(300);
        main.findViewById(R.id.btn_calculator).performClick();
        MainActivity calc = (MainActivity) Harness.startNext(main);
        assertHit("Calculateur de prix", "type=screenview");
        AutoCompleteTextView type = calc.findViewById(R.id.stuff_type);
        // The stuff types load asynchronously and the adapter is set only when they arrive, so the
        // test waits up to 10 s before typing.
        assertTrue(Harness.idleUntil(() -> type.getAdapter() != null, 10000));

        // suggestions come from the API's stuff types
        type.setText("Can");
        ListAdapter suggested = type.getAdapter();
        // Filtering also runs asynchronously. "Can" must match exactly two types, and the second
        // of them is the corner sofa label.
        assertTrue(Harness.idleUntil(() -> suggested.getCount() == 2, 5000));
        assertEquals("Canapé d'angle", suggested.getItem(1));

        // empty fields, then everything but the stars, then an unlisted type: toasts, no estimate
        int toasts = ShadowToast.shownToastCount();
        // With nothing filled in, the empty_fields toast is shown.
        calc.findViewById(R.id.estimate).performClick();
        assertEquals(text(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
        type.setText("Canape");
        // Age index 1 and price 349 without a state star still count as empty fields. The toast
        // count rises by two across the two presses.
        fill(calc, 1, "349");
        calc.findViewById(R.id.estimate).performClick();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(text(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
        // Once a state is picked, the unaccented "Canape" is refused as not in the list, and no
        // screen is started.
        calc.findViewById(R.id.state_three).performClick();
        calc.findViewById(R.id.estimate).performClick();
        assertEquals(text(R.string.stuff_not_in_list), ShadowToast.getTextOfLatestToast());
        assertNull(Harness.startNext(calc));

        // a listed type typed in full, without picking it
        type.setText("Canapé");
        calc.findViewById(R.id.estimate).performClick();
        // The hit label records the inputs and the computed estimate. The same 349 at age 1 gives
        // 120 in the rounding test further down.
        assertHit("Calculateur de prix", "label=Canapé, Moins d'1 an, acheté 349 €, état 3/4, estimé 120 €");
        MainActivity estimate = (MainActivity) Harness.startNext(calc);
        assertTrue(shown(estimate) instanceof CalculatorEstimateFragment);
        assertHit("Estimation", "type=screenview");
        // The estimate screen shows a range that ends at the estimate, here 110 to 120 €, next to
        // the type, the age label and the price.
        assertEquals("Entre 110 € et 120 €|Canapé|Moins d'1 an|349 €|", textOf(estimate, R.id.estimate_value_bis)
                + "|" + textOf(estimate, R.id.stuff_type_value) + "|" + textOf(estimate, R.id.age_value)
                + "|" + textOf(estimate, R.id.buy_price_value) + "|");
        assertEquals(3, fullStars(estimate));

        estimate.findViewById(R.id.create).performClick();
        assertWeb(estimate, "https://www.cardboard-app.example/creation-videappart");
        assertHit("Estimation", text(R.string.analytics_create_VA_calculator));
        estimate.findViewById(R.id.estimate).performClick();
        assertHit("Estimation", text(R.string.analytics_new_price_search));
        // A new price search starts another calculator MainActivity.
        MainActivity again = (MainActivity) Harness.startNext(estimate);
        assertTrue(shown(again) instanceof CalculatorFragment);

        // the price is rounded; an estimate of 0 is shown as 10
        AutoCompleteTextView typeAgain = again.findViewById(R.id.stuff_type);
        assertTrue(Harness.idleUntil(() -> typeAgain.getAdapter() != null, 10000));
        typeAgain.setText("Micro-ondes");
        fill(again, 5, "12.5");
        again.findViewById(R.id.state_one).performClick();
        again.findViewById(R.id.estimate).performClick();
        // The estimate travels to the next screen in the stuffEstimation int extra, where the
        // 0-to-10 rule can be read.
        assertEquals(10, Harness.startNext(again).getIntent().getIntExtra("stuffEstimation", 0));
    }

    @Test
    public void calculatorTakesADecimalCommaAndRefusesAPriceThatIsNoNumber() {
        Harness.loggedIn(CAMILLE);
        MainActivity calc = Robolectric.buildActivity(MainActivity.class, calculator()).setup().get();
        AutoCompleteTextView type = calc.findViewById(R.id.stuff_type);
        assertTrue(Harness.idleUntil(() -> type.getAdapter() != null, 10000));
        type.setText("Canapé");
        // A lone "." is treated as an empty price, so the toast is empty_fields and nothing
        // starts.
        fill(calc, 1, ".");
        calc.findViewById(R.id.state_three).performClick();
        calc.findViewById(R.id.estimate).performClick();
        assertEquals(text(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
        assertNull(Harness.startNext(calc));
        // a French keyboard's decimal comma
        fill(calc, 1, "349,4");
        calc.findViewById(R.id.estimate).performClick();
        // "349,4" is read as 349.4. It gives the same 120 as 349 because the result is rounded to
        // tens.
        assertEquals(120, Harness.startNext(calc).getIntent().getIntExtra("stuffEstimation", 0));
    }

    @Test
    public void calculatorClosedBeforeItsTypesArriveStillTakesThem() {
        Harness.loggedIn(CAMILLE);
        // the types are not loaded yet, and the screen is closed before they come
        CartonsSingleton.destroy();
        ActivityController<MainActivity> calc = Robolectric.buildActivity(MainActivity.class, calculator()).create().start().resume();
        AutoCompleteTextView type = calc.get().findViewById(R.id.stuff_type);
        // The activity is fully torn down before the types come. The adapter still being set on
        // the view held from it shows that the result is applied after destroy without failing.
        calc.pause().stop().destroy();
        assertTrue(Harness.idleUntil(() -> type.getAdapter() != null, 10000));
    }

    @Test
    public void calculatorKeepsItsGroupsAgesStateAndRounding() throws Exception {
        // price 1000 at full state gives ten times the percentage kept
        String[] types = {"Canapé", "Armoire", "Lampe", "Four", "Lave-linge", "Salon de jardin"};
        // kept[t][age - 1] is the percentage that types[t] keeps at ages 1 to 5. With price 1000
        // at state 100 the expected estimate is ten times that value, so Canapé at age 1 gives
        // 590.
        int[][] kept = {{59, 51, 38, 22, 17}, {65, 50, 37, 29, 20}, {60, 50, 40, 30, 20},
                {55, 43, 32, 20, 7}, {54, 48, 34, 25, 19}, {65, 40, 30, 20, 5}};
        for (int t = 0; t < types.length; t++) {
            for (int age = 1; age <= 5; age++) {
                assertEquals(types[t] + " " + age, kept[t][age - 1] * 10, estimate(types[t], age, 1000, 100));
            }
        }
        // The unaccented name matches no type and estimates 0.
        assertEquals(0, estimate("Canape", 1, 1000, 100));
        assertEquals(290, estimate("Canapé", 1, 1000, 50));
        // rounded to the nearest ten, halves up
        assertEquals(120, estimate("Canapé", 1, 349, 60));
        // Armoire keeps 50 at age 2, so 310 gives 155, which rounds half up to 160.
        assertEquals(160, estimate("Armoire", 2, 310, 100));
    }

    @Test
    public void estimateScreenShowsStarsFromStuffState() {
        Harness.loggedIn(CAMILLE);
        // States 1 to 4 show that many stars, and a state of 0 falls back to four stars.
        int[] states = {1, 2, 3, 4, 0};
        int[] stars = {1, 2, 3, 4, 4};
        for (int i = 0; i < states.length; i++) {
            // Opens the estimate screen directly through the intentFragment extra, giving only a
            // stuffState.
            Intent intent = new Intent(Harness.app(), MainActivity.class).putExtra("intentFragment", "calculatorEstimate")
                    .putExtra("stuffState", states[i]);
            MainActivity estimate = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            Harness.idle(200);
            assertEquals("state " + states[i], stars[i], fullStars(estimate));
        }
    }

    @Test
    public void profileLinksShareAndLogOutAfterConfirming() {
        MainActivity main = Harness.loggedIn(CAMILLE);
        main.findViewById(R.id.nav_profile).performClick();
        Harness.idle(300);
        assertHit("Mon profil", "type=screenview");

        // Each profile link opens a browser intent and logs its own hit. The listing link goes to
        // the update page while the user has announces, and to the creation page once setAnnounces
        // is given an empty list.
        main.findViewById(R.id.profile_tv_modify_profile).performClick();
        assertWeb(main, "https://www.app-host.example/mon-profil");
        assertHit("Mon profil", text(R.string.analytics_modify_profile));
        main.findViewById(R.id.profile_tv_modify_clear_appartment).performClick();
        assertWeb(main, "https://www.app-host.example/1/mon-videappart/actualisation");
        assertHit("Mon profil", text(R.string.analytics_modify_VA));
        UserSingleton.getUserSingletonInstance().getUserModel().setAnnounces(new ArrayList<>());
        main.findViewById(R.id.profile_tv_modify_clear_appartment).performClick();
        assertWeb(main, "https://www.app-host.example/creation-videappart");
        main.findViewById(R.id.profile_tv_contact).performClick();
        assertWeb(main, "https://www.app-host.example/contact");
        assertHit("Mon profil", text(R.string.analytics_contact_profile));
        // The CGU text holds a link span instead of a click handler.
        Spanned cgu = (Spanned) textOf(main, R.id.profile_tv_CGU);
        assertEquals("https://hello.app-host.example/mentions_legales_cgu/", cgu.getSpans(0, cgu.length(), URLSpan.class)[0].getURL());

        main.findViewById(R.id.profile_tv_share).performClick();
        // Share starts a chooser that wraps a text/plain send intent, and its text ends with the
        // app link.
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://goo.gl/fEjWHv"));
        assertHit("Mon profil", text(R.string.analytics_share_app));

        // what the session leaves: rating and alert prefs, a notification, loaded singletons
        SharedPreferences notif = main.getSharedPreferences("Notification", 0);
        // Fills each store that logout must clear, and keeps the singleton instances so they can
        // be compared by identity afterwards.
        notif.edit().putString("city", "Paris").putString("notifON", "ON").putString("date", "2024").commit();
        main.getSharedPreferences("AppRater", 0).edit().putInt("launchCount", 3).commit();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, new Notification.Builder(main, "alert").setSmallIcon(R.drawable.messagelabel).build());
        CartonsSingleton cartons = CartonsSingleton.getInstance();
        ChatSingleton chats = ChatSingleton.getInstance();
        UserSingleton user = UserSingleton.getUserSingletonInstance();

        // "no" changes nothing
        main.findViewById(R.id.profile_tv_deco).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idle(200);
        assertEquals(CAMILLE, main.getSharedPreferences("Login", 0).getString("user", null));
        assertEquals("Paris", notif.getString("city", null));
        assertEquals(1, shadowOf(manager).size());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.profile_tv_deco).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle(200);
        assertHit("Mon profil", text(R.string.analytics_deconnection));
        assertFalse(main.getSharedPreferences("Login", 0).contains("user"));
        assertFalse(notif.contains("city") || notif.contains("notifON") || notif.contains("date"));
        assertFalse(main.getSharedPreferences("AppRater", 0).contains("launchCount"));
        assertEquals(0, shadowOf(manager).size());
        assertNotSame(cartons, CartonsSingleton.getInstance());
        assertNotSame(chats, ChatSingleton.getInstance());
        assertNotSame(user, UserSingleton.getUserSingletonInstance());
        assertEquals(ConnectionActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /**
     * Intent that opens MainActivity on the calculator fragment.
     */
    private static Intent calculator() {
        return new Intent(Harness.app(), MainActivity.class).putExtra("intentFragment", "calculator");
    }

    /**
     * Sets the age spinner to the given index and the price text. Picking a state star is left to
     * the caller.
     */
    private static void fill(Activity calc, int age, String price) {
        ((Spinner) calc.findViewById(R.id.age)).setSelection(age);
        ((EditText) calc.findViewById(R.id.buy_price)).setText(price);
    }

    /**
     * Calls the private static estimatePrice(type, age, price, state) on Calculator through
     * reflection. Because the method is static, invoke takes a null receiver, and the cast unboxes
     * the Integer it returns.
     */
    private static int estimate(String type, int age, double price, int state) throws Exception {
        Method m = Class.forName("fr.melbera.lescartons.Activities.Calculator.Calculator")
                .getDeclaredMethod("estimatePrice", String.class, int.class, double.class, int.class);
        m.setAccessible(true);
        return (int) m.invoke(null, type, age, price, state);
    }

    /** Full stars shown, leading, the others hidden. */
    private static int fullStars(Activity activity) {
        int[] ids = {R.id.state_one, R.id.state_two, R.id.state_three, R.id.state_four};
        int full = 0;
        for (int i = 0; i < ids.length; i++) {
            ImageView star = activity.findViewById(ids[i]);
            if (star.getVisibility() == View.VISIBLE) {
                assertEquals(R.drawable.etoile_pleine, shadowOf(star.getDrawable()).getCreatedFromResId());
                // i == full++ fails when a hidden star comes before a visible one, so the visible
                // stars must be the leading ones.
                assertEquals(i, full++);
            }
        }
        return full;
    }

    /** The next intent started, past the location permission requests. */
    private static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Any intent that has a package set is skipped. The loop ends at the first intent without
        // one, or at null when none is left.
        while (next != null && next.getPackage() != null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static void assertWeb(Activity activity, String url) {
        Intent web = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(url, web.getDataString());
    }

    /** The tracker logged a hit from the screen with the given part, since the last check. */
    private static void assertHit(String screen, String part) {
        boolean found = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            // The formatted screen name must be followed by a space, so a screen name does not
            // match a longer one that starts the same way. |= keeps scanning all the items.
            found |= item.msg.contains("screen=" + text(R.string.screen_name, screen) + " ") && item.msg.contains(part);
        }
        assertTrue("hit " + screen + ": " + part + " in " + ShadowLog.getLogsForTag("Tracker"), found);
        // Clearing the log means the next assertHit only sees later hits, so a hit checked twice
        // must really have been logged twice.
        ShadowLog.clear();
    }

    /**
     * Resource string in the test locale, formatted with args.
     */
    private static String text(int id, Object... args) {
        return Harness.app().getString(id, args);
    }

    private static CharSequence textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    @Test
    public void aStuffTypeLinkedToItsParentParcelsHashesAndCompares() {
        // Two separately built sofas must give equal hashes and compare equal even though sofa,
        // parent and children form a cycle, and the set lookup depends on both.
        StuffTypeModel sofa = linkedSofa(), same = linkedSofa();
        assertEquals(sofa.hashCode(), same.hashCode());
        assertEquals(sofa, same);
        assertTrue(new HashSet<>(Collections.singletonList(sofa)).contains(same));

        Parcel parcel = Parcel.obtain();
        parcel.writeValue(sofa);
        // The data position goes back to 0 so the value written can be read from the start.
        parcel.setDataPosition(0);
        StuffTypeModel read = (StuffTypeModel) parcel.readValue(StuffTypeModel.class.getClassLoader());
        parcel.recycle();
        assertEquals(sofa, read);
        // The copy read back keeps both directions of the link: its parent's first child is again
        // the sofa.
        assertEquals("Salon", read.getParent().getTranslations().get(0).getName());
        assertEquals("Canapé", read.getParent().getChildren().get(0).getTranslations().get(0).getName());
    }

    /** "Canapé" under "Salon", which lists it among its children. */
    private static StuffTypeModel linkedSofa() {
        // Each model gets its own id and a single translation held in a mutable ArrayList.
        StuffTypeModel room = new StuffTypeModel(), sofa = new StuffTypeModel();
        for (StuffTypeModel type : new StuffTypeModel[]{room, sofa}) {
            TranslationModel name = new TranslationModel();
            name.setName(type == room ? "Salon" : "Canapé");
            type.setId(type == room ? 1 : 2);
            type.setTranslations(new ArrayList<>(Collections.singletonList(name)));
        }
        // The links are set both ways, parent on the sofa and children on the room, to form the
        // cycle the test exercises.
        sofa.setParent(room);
        room.setChildren(new ArrayList<>(Collections.singletonList(sofa)));
        return sofa;
    }
}
