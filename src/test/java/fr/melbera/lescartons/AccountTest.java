/*
 * Robolectric tests of the account flows: the email-then-password login in ConnectionActivity, the
 * field checks and account creation in SignupActivity, the announce lookup by GPS, and the cleanup
 * of each login's Volley threads. Each test drives real screens by clicking views and setting
 * text. It then polls with Harness.idleUntil until an asynchronous result shows up or the time
 * limit passes. Listener answers are collected into plain lists, and the test reads them once they
 * are filled. Error texts and toasts are compared in French, matching the locale qualifier on the
 * class.
 */
package fr.melbera.lescartons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;

import fr.melbera.lescartons.Activities.ConnectionActivity;
import fr.melbera.lescartons.Activities.Home.HomeFragment;
import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.Activities.SignupActivity;
import fr.melbera.lescartons.Models.JsonFromUrl;
import fr.melbera.lescartons.Models.Models.AnnounceModel;
import fr.melbera.lescartons.Models.Models.ContactThreadModel;
import fr.melbera.lescartons.Models.Models.StuffModel;
import fr.melbera.lescartons.Models.Models.UserModel;
import fr.melbera.lescartons.Singletons.CartonsSingleton;
import fr.melbera.lescartons.Singletons.ChatSingleton;
import fr.melbera.lescartons.Singletons.UserSingleton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The fr-rFR qualifier selects the French resources that the asserted messages are written in, and
 * CityGeocoder is installed as a Robolectric shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR", shadows = CityGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    @Test
    public void returningUserLoadsUserChatsAndAnnouncesThenHome() {
        // Both singletons are emptied first, so any threads or announces read below can only have
        // been loaded by this launch and not by an earlier test.
        CartonsSingleton.destroy();
        ChatSingleton.destroy();
        MainActivity main = Harness.loggedIn("camille.martin@example.fr");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof HomeFragment);
        assertEquals("Camille", UserSingleton.getUserSingletonInstance().getUserModel().getFirstname());

        // what the splash loaded is served from the singletons' caches
        Threads threads = new Threads();
        // The same listener is reused on every poll, so its lists are cleared before each pair of
        // calls; the checks below treat index 0 as the buyer threads and index 1 as the seller
        // threads.
        assertTrue(Harness.idleUntil(() -> {
            threads.lists.clear();
            ChatSingleton.getInstance().getThreadBuyer(main, 1, threads);
            ChatSingleton.getInstance().getThreadSeller(main, 1, threads);
            return threads.lists.get(0) != null && threads.lists.get(1) != null;
        }, 5000));
        // User 1 has two threads as a buyer and one as a seller.
        assertEquals(2, threads.lists.get(0).size());
        assertEquals(1, threads.lists.get(1).size());
        // City 1 is answered from CartonsSingleton's cache that the launch filled, so the ids 3
        // then 1 match the Paris order checked in the announce test.
        assertEquals("[3, 1]", ids(announces(main, 1, "0/0")));
    }

    @Test
    public void knownEmailGreetsThenWrongAndRightPassword() {
        Harness.server();
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        ((EditText) connection.findViewById(R.id.connection_edt_email)).setText("camille.martin@example.fr");
        // A known email swaps the email layout for the password layout and greets the user by
        // first name.
        connection.findViewById(R.id.connection_btn_validate).performClick();
        assertTrue(Harness.idleUntil(() -> connection.findViewById(R.id.connection_layout_password).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, connection.findViewById(R.id.connection_layout_email).getVisibility());
        assertEquals("Bonjour Camille", ((TextView) connection.findViewById(R.id.connection_tv_greetings)).getText().toString());

        EditText password = connection.findViewById(R.id.connection_edt_password);
        password.setText("camille69");
        connection.findViewById(R.id.connection_btn_send).performClick();
        // A wrong password sets an error on the field and shows a toast, and the Login preferences
        // still hold no user.
        assertTrue(Harness.idleUntil(() -> password.getError() != null, 5000));
        assertEquals("Mot de passe incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals("", Harness.app().getSharedPreferences("Login", 0).getString("user", ""));

        password.setText("camille75");
        connection.findViewById(R.id.connection_btn_send).performClick();
        // The right password finishes the activity, saves the email under Login/user and loads
        // user id 1 into UserSingleton; the longer 10 s limit allows for that extra work.
        assertTrue(Harness.idleUntil(connection::isFinishing, 10000));
        assertEquals("camille.martin@example.fr", Harness.app().getSharedPreferences("Login", 0).getString("user", ""));
        assertEquals(1, UserSingleton.getUserSingletonInstance().getUserModel().getId());
        assertTrue(Harness.startNext(connection) instanceof MainActivity);
    }

    @Test
    public void emailStepRejectsMalformedAndSendsUnknownToSignup() {
        Harness.server();
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        EditText email = connection.findViewById(R.id.connection_edt_email);
        email.setText("camille.martin@example");
        // The address has no dot after the @ part. It is checked right after the click with no
        // idling, so the format check runs before any answer could arrive.
        connection.findViewById(R.id.connection_btn_validate).performClick();
        assertEquals("Adresse e-mail invalide", email.getError().toString());
        assertEquals("Veuillez corriger les champs en erreur.", ShadowToast.getTextOfLatestToast());

        email.setText("Lea.Petit@example.fr");
        connection.findViewById(R.id.connection_btn_validate).performClick();
        assertTrue(Harness.idleUntil(connection::isFinishing, 5000));
        Intent signup = shadowOf(connection).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        assertEquals("lea.petit@example.fr", signup.getStringExtra("email"));
    }

    @Test
    public void signupFieldRulesShowEveryErrorAtOnce() {
        SignupActivity empty = signup("lea.petit@example.fr");
        // Submitting untouched fields marks all seven checked views in one pass instead of
        // stopping at the first failure.
        empty.findViewById(R.id.signup_btn_validate).performClick();
        for (int id : new int[]{R.id.signup_edt_firstname, R.id.signup_edt_lastname, R.id.signup_edt_city,
                R.id.signup_edt_birthdate, R.id.signup_edt_password, R.id.signup_radiobtn_mme, R.id.signup_checkbox_cgu}) {
            assertNotNull(((TextView) empty.findViewById(id)).getError());
        }
        assertEquals("Veuillez corriger les champs en erreur.", ShadowToast.getTextOfLatestToast());

        // hyphen and space pass, accents fail; 5 characters are too few for a password; names are capitalised
        SignupActivity mixed = signup("lea.petit@example.fr");
        // jean-Luc passes and becomes Jean-Luc, Éric fails on its accent, saint denis passes and
        // becomes Saint denis with only its first letter changed, and abc12 is one character short
        // of the 6 required.
        fill(mixed, "jean-Luc", "Éric", "saint denis", "abc12");
        mixed.findViewById(R.id.signup_btn_validate).performClick();
        assertEquals("Jean-Luc", ((TextView) mixed.findViewById(R.id.signup_edt_firstname)).getText().toString());
        assertEquals("Saint denis", ((TextView) mixed.findViewById(R.id.signup_edt_city)).getText().toString());
        for (int id : new int[]{R.id.signup_edt_firstname, R.id.signup_edt_city, R.id.signup_edt_birthdate,
                R.id.signup_radiobtn_mme, R.id.signup_checkbox_cgu}) {
            assertNull(((TextView) mixed.findViewById(id)).getError());
        }
        assertEquals("Champ invalide", ((TextView) mixed.findViewById(R.id.signup_edt_lastname)).getError().toString());
        assertEquals("6 caractères minimum", ((TextView) mixed.findViewById(R.id.signup_edt_password)).getError().toString());
        // With errors on the form, the progress overlay stays hidden.
        assertEquals(View.GONE, mixed.findViewById(R.id.signupProgressBarLayout).getVisibility());
    }

    @Test
    public void signupCreatesTheAccountWithOrWithoutPhotoLogsInAndOpensHome() throws Exception {
        // The final step expects lea.petit to be refused only because it was created earlier in
        // this same test.
        Harness.freshServer();
        SignupActivity withPhoto = signup("lea.petit@example.fr");
        pickFromGallery(withPhoto);
        fill(withPhoto, "lea", "petit", "paris", "lea2019");
        assertSignedUpHome(withPhoto, "lea.petit@example.fr");
        UserModel lea = UserSingleton.getUserSingletonInstance().getUserModel();
        // fill picks the Mme button and the date 1990-03-05, and the stored user shows them as
        // civility F and that birthdate; the names and the city come back capitalised.
        assertEquals("Lea Petit F Paris 1990-03-05", lea.getFirstname() + " " + lea.getLastname() + " "
                + lea.getCivility() + " " + lea.getCity() + " " + lea.getBirthdate());
        assertNotNull(lea.getPicture_name());

        SignupActivity noPhoto = signup("marc.roux@example.fr");
        fill(noPhoto, "marc", "roux", "lyon", "marc2019");
        assertSignedUpHome(noPhoto, "marc.roux@example.fr");
        // Without a gallery pick, the new account has no picture name.
        assertNull(UserSingleton.getUserSingletonInstance().getUserModel().getPicture_name());

        // the email now belongs to an account
        SignupActivity again = signup("lea.petit@example.fr");
        fill(again, "lea", "petit", "paris", "lea2019");
        again.findViewById(R.id.signup_btn_validate).performClick();
        // A second signup with an email that already has an account gets error 008; the overlay is
        // hidden again and the activity stays open.
        assertTrue(Harness.idleUntil(() -> "Erreur 008 : impossible de créer le compte.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(View.GONE, again.findViewById(R.id.signupProgressBarLayout).getVisibility());
        assertFalse(again.isFinishing());
    }

    @Test
    public void signupWantsTheTermsTickedAtSubmitAndTellsWhenTheNewAccountCannotBeLoaded() {
        // Lookups by email fail for this test; the failCalls(null) in finally switches that off
        // again even when an assertion fails.
        Harness.freshServer().failCalls("userbyemail");
        try {
            SignupActivity signup = signup("paul.blanc@example.fr");
            fill(signup, "paul", "blanc", "lyon", "paul2019");
            // ticked, then unticked again
            signup.findViewById(R.id.signup_checkbox_cgu).performClick();
            signup.findViewById(R.id.signup_btn_validate).performClick();
            assertEquals("Veuillez corriger les champs en erreur.", ShadowToast.getTextOfLatestToast());
            assertNotNull(((TextView) signup.findViewById(R.id.signup_checkbox_cgu)).getError());

            // the account is made and logged in, but the server fails to give it back
            signup.findViewById(R.id.signup_checkbox_cgu).performClick();
            signup.findViewById(R.id.signup_btn_validate).performClick();
            // With the box ticked again the account is created, but loading it back by email
            // fails, which gives error 001 and hides the overlay.
            assertTrue(Harness.idleUntil(() -> "Erreur 001 : impossible de charger votre profil.".equals(ShadowToast.getTextOfLatestToast()), 5000));
            assertEquals(View.GONE, signup.findViewById(R.id.signupProgressBarLayout).getVisibility());
        } finally {
            Harness.server().failCalls(null);
        }
    }

    @Test
    public void announcesAreParsedFilteredByEndDateWithFavouritesFirst() {
        Harness.server();
        // Paris: two live announces, the favourite one first
        assertEquals("[3, 1]", ids(announces(Harness.app(), 0, "48.8566/2.3522")));
        // Lyon: the announce that has ended is left out
        List<AnnounceModel> lyons = announces(Harness.app(), 0, "45.7640/4.8357");
        // Only the Lyon announce whose end date has not passed is returned.
        assertEquals("[2]", ids(lyons));
        AnnounceModel lyon = lyons.get(0);
        assertEquals("Grand déménagement à la Croix-Rousse", lyon.getName());
        // The latitude is a double, so it is compared within 1e-6.
        assertEquals(45.7741, lyon.getAddress().getLat(), 1e-6);
        assertEquals("Julien", lyon.getCreated_by().getFirstname());
        // end_date is kept as an ISO 8601 timestamp with a numeric offset, matched here only by
        // its shape.
        assertTrue(lyon.getEnd_date().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d"));
        assertEquals(3, lyon.getRooms().size());
        assertEquals(1, lyon.getRooms().get(0).getRoom_main());
        StuffModel sofa = lyon.getRooms().get(0).getStuffs().get(0);
        // Joined into one string so that the price, state, position and first translated type name
        // are all checked in one assertion: 400, state 3, at 40.0 by 65.0.
        assertEquals("400 3 40.0 65.0 Canapé d'angle", sofa.getPrice() + " " + sofa.getState() + " " + sofa.getPos_x() + " "
                + sofa.getPos_y() + " " + sofa.getType().getTranslations().get(0).getName());

        // nothing near Marseille: the error path
        assertNull(announces(Harness.app(), 0, "43.2965/5.3698"));
    }

    // Announces through CartonsSingleton (city 0 always asks the server, city 1 reads its cache of the last minute), null on error
    private static List<AnnounceModel> announces(android.content.Context context, int city, String gps) {
        // Each callback adds exactly one entry, so the first entry is the answer: a list on
        // success and null on error.
        List<List<AnnounceModel>> out = new ArrayList<>();
        CartonsSingleton.getInstance().getAnnouncesByGPS(context, city, gps, new JsonFromUrl.AnnounceByGPSListener() {
            @Override
            public void onResult(List<AnnounceModel> announceList) {
                out.add(announceList);
            }

            @Override
            public void onError(String error) {
                out.add(null);
            }
        });
        // Waits up to 5 s for that first entry before reading it.
        assertTrue(Harness.idleUntil(() -> !out.isEmpty(), 5000));
        return out.get(0);
    }

    /**
     * Turns the ids into text so their order can be compared directly; ids 3 then 1 give [3, 1].
     */
    private static String ids(List<AnnounceModel> announces) {
        List<Integer> ids = new ArrayList<>();
        for (AnnounceModel a : announces) {
            ids.add(a.getId());
        }
        return ids.toString();
    }

    // Receives the buyer's or the seller's threads
    private static final class Threads implements JsonFromUrl.ContactThreadBuyerListener, JsonFromUrl.ContactThreadSellerListener {
        /**
         * Gets one entry per onResult call, in the order the answers arrive; errors add nothing.
         */
        final List<List<ContactThreadModel>> lists = new ArrayList<>();

        @Override
        public void onResult(List<ContactThreadModel> contacts) {
            lists.add(contacts);
        }

        @Override
        public void onError(VolleyError error) {
        }
    }

    // SignupActivity as ConnectionActivity opens it, in a process where the app's providers have started
    private static SignupActivity signup(String email) {
        Harness.server();
        // The Facebook init provider is started by hand before the activity is built.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class);
        return Robolectric.buildActivity(SignupActivity.class,
                new Intent(Harness.app(), SignupActivity.class).putExtra("email", email)).setup().get();
    }

    private static void fill(SignupActivity signup, String firstname, String lastname, String city, String password) {
        signup.findViewById(R.id.signup_radiobtn_mme).performClick();
        ((EditText) signup.findViewById(R.id.signup_edt_firstname)).setText(firstname);
        ((EditText) signup.findViewById(R.id.signup_edt_lastname)).setText(lastname);
        ((EditText) signup.findViewById(R.id.signup_edt_city)).setText(city);
        ((EditText) signup.findViewById(R.id.signup_edt_password)).setText(password);
        signup.findViewById(R.id.signup_edt_birthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 2 is March, and the chosen date is 1990-03-05.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the date dialog run before the terms box is clicked.
        Harness.idle(200);
        // The box starts unticked, as the empty-form check shows, so this click ticks it.
        signup.findViewById(R.id.signup_checkbox_cgu).performClick();
    }

    // The photo dialog's gallery button, then the gallery answering with a picture
    private static void pickFromGallery(SignupActivity signup) throws Exception {
        signup.findViewById(R.id.signup_img_photo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Harness.idle(200);
        Intent pick = shadowOf(signup).getNextStartedActivityForResult().intent;
        // Other activities may have been started for a result before the picker, so intents are
        // skipped until the ACTION_PICK one that the result must answer.
        while (!Intent.ACTION_PICK.equals(pick.getAction())) {
            pick = shadowOf(signup).getNextStartedActivityForResult().intent;
        }
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40 by 40 PNG is served for the content Uri, so the activity has actual image
        // bytes to read for the picked photo.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(signup.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // Answering the pick intent with RESULT_OK and the Uri is what hands the photo back to the
        // activity.
        shadowOf(signup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Harness.idle(300);
    }

    private static void assertSignedUpHome(SignupActivity signup, String email) {
        signup.findViewById(R.id.signup_btn_validate).performClick();
        // Submitting finishes the activity only once the account is created and logged in, so the
        // limit here is 10 s.
        assertTrue(Harness.idleUntil(signup::isFinishing, 10000));
        assertEquals(email, Harness.app().getSharedPreferences("Login", 0).getString("user", ""));
        // Both the saved login and the loaded user's email_canonical must equal the typed email.
        assertEquals(email, UserSingleton.getUserSingletonInstance().getUserModel().getEmail_canonical());
        assertEquals(MainActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnreadableLookupAnswerIsAServerErrorNotAnUnknownAccount() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the apiUrl.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every /api/ request gets a 200 with an HTML page, a body that cannot be read as the
        // expected data.
        api.createContext("/api/", ex -> {
            byte[] body = "<html>Maintenance</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        api.start();
        try {
            // The Settings apiUrl preference points the app at this server; commit writes it
            // before the activity is built.
            Harness.app().getSharedPreferences("Settings", 0).edit()
                    .putString("apiUrl", "http://127.0.0.1:" + api.getAddress().getPort() + "/api/").commit();
            ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
            ((EditText) connection.findViewById(R.id.connection_edt_email)).setText("camille.martin@example.fr");
            connection.findViewById(R.id.connection_btn_validate).performClick();
            assertTrue(Harness.idleUntil(connection::isFinishing, 5000));
            // The unreadable answer gives error005 and restarts ConnectionActivity, instead of
            // treating the email as unknown and opening SignupActivity.
            assertEquals(connection.getString(R.string.error005), ShadowToast.getTextOfLatestToast());
            assertEquals(ConnectionActivity.class.getName(), shadowOf(connection).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            api.stop(0);
        }
    }

    @Test
    public void eachLoginStopsItsRequestQueueOnSuccessAndOnError() {
        Harness.server();
        // Dispatcher threads that are already running are counted first, so threads left over from
        // other tests do not count against this one.
        long before = volleyThreads();
        List<Object> got = new ArrayList<>();
        // One wrong and one right password, so both the error path and the success path run.
        for (String password : new String[]{"camille69", "camille75"}) {
            new JsonFromUrl(Harness.app()).postUserLogin(new UserModel(), Harness.app(), "camille.martin@example.fr", password,
                    new JsonFromUrl.LoginListener() {
                        @Override
                        public void onSuccess(UserModel userModel) {
                            got.add(userModel);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            got.add(error);
                        }
                    });
        }
        assertTrue(Harness.idleUntil(() -> got.size() == 2, 5000));
        // After both answers have arrived, the number of live dispatcher threads must fall back to
        // the earlier count, which shows that each login stopped its queue.
        assertTrue(Harness.idleUntil(() -> volleyThreads() <= before, 5000));
    }

    private static long volleyThreads() {
        // Only live NetworkDispatcher threads are counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }
}
