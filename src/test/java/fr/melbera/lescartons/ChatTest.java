/*
 * Robolectric tests of the messaging screens: the mailbox per profile, the chat screen, archiving,
 * and ChatSingleton's sorting, refreshing and new-message signals. Each UI test logs in through
 * Harness.loggedIn and clicks views. It then idles the main looper so that Volley answers arrive.
 * Other users' messages are written straight to the local API server with HTTP form posts.
 * refreshed() then moves the clock past a minute so the app's poll picks them up. The setup step
 * clears ChatSingleton and restarts the server on seed data, so no test sees another's changes.
 */
package fr.melbera.lescartons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import fr.melbera.lescartons.Activities.Ad.AdFragment;
import fr.melbera.lescartons.Activities.Chat.ChatFragment;
import fr.melbera.lescartons.Activities.Chat.MailBoxFragment;
import fr.melbera.lescartons.Activities.ConnectionActivity;
import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.Models.JsonFromUrl;
import fr.melbera.lescartons.Models.Models.ContactThreadModel;
import fr.melbera.lescartons.Singletons.ChatSingleton;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import com.android.volley.VolleyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * French qualifiers make the strings, toasts and mailbox dates come out in French as the
 * assertions expect. CityGeocoder replaces the platform Geocoder for the home screen that the
 * login lands on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR", shadows = CityGeocoder.class)
public class ChatTest {

    /**
     * Login emails of two seeded accounts. In the ids used by post() and the singleton calls,
     * CAMILLE is user 1 and SOPHIE is user 3. User 2 is the third seeded account, logged in during
     * the chat test.
     */
    private static final String CAMILLE = "camille.martin@example.fr", SOPHIE = "sophie.dubois@example.fr";

    @Before
    public void reset() {
        // the singleton outlives a test as it outlives an activity; a new login starts without it
        ChatSingleton.destroy();
        // Harness.freshServer stops the running server and starts another on seed data, so
        // messages and archives from an earlier test never show up here. It also writes the
        // server's url back into the apiUrl setting.
        Harness.freshServer();
    }

    @Test
    public void mailboxListsThreadsByProfileAndOpensChatWithItsProfile() {
        MainActivity main = mailbox(CAMILLE);
        // The mailbox first shows the buyer profile, where this account has one thread. assertRow
        // also checks that there is exactly one row and that the empty view is hidden.
        assertRow(main, "Julien Bernard", "Grand déménagement à la Croix-Rousse", "Bonjour, oui sans problème, ce week-end ?");
        // The picture comes over https from a host that Harness routes to the local server, so a
        // non-null drawable means the download reached the row.
        assertNotNull(((ImageView) row(main, 0).findViewById(R.id.item_mailbox_user_picture)).getDrawable());

        // The trash control swaps the list for another set of threads of the same profile. For
        // this buyer that set holds one other thread.
        click(main, R.id.mailbox_layout_mailbox_trash);
        assertRow(main, "Sophie Dubois", "Studio à vider, Oberkampf", "Merci, finalement j'ai trouvé ailleurs.");
        // Changing profile brings back the first list, which is empty for this account as seller,
        // so the empty view shows.
        click(main, R.id.mailbox_layout_bar);
        assertEquals("Mes ventes", text(main, R.id.mailbox_tv_profile));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mailbox_nothingtoshow).getVisibility());
        click(main, R.id.mailbox_layout_mailbox_trash);
        assertRow(main, "Sophie Dubois", "Vide appartement du Marais", "Parfait, je passe samedi vers 10 h.");

        row(main, 0).performClick();
        // peek leaves the intent queued, so Harness.startNext can still consume it below. The
        // profile extra is the one the row was listed under.
        Intent open = shadowOf(main).peekNextStartedActivity();
        assertEquals("chat", open.getStringExtra("intentFragment"));
        assertEquals("seller", open.getStringExtra("profile"));
        MainActivity chat = (MainActivity) Harness.startNext(main);
        Harness.idle(500);
        assertTrue(shown(chat) instanceof ChatFragment);
        assertEquals("Sophie Dubois", text(chat, R.id.chat_tv_username));
        assertEquals(3, messages(chat).getAdapter().getItemCount());
    }

    @Test
    public void chatShowsSidesSendsArchivesAndOffersGreetingOnNewThread() throws Exception {
        MainActivity main = mailbox(SOPHIE);
        row(main, 0).performClick();
        assertEquals("buyer", shadowOf(main).peekNextStartedActivity().getStringExtra("profile"));
        MainActivity chat = (MainActivity) Harness.startNext(main);
        Harness.idle(500);
        assertEquals("Camille Martin", text(chat, R.id.chat_tv_username));
        // mine on the right, Camille's on the left, each with its author's name
        assertEquals("Sophie Dubois", text(message(chat, 0), R.id.item_message_right_tv_username));
        assertEquals("Camille Martin", text(message(chat, 1), R.id.item_message_left_tv_username));
        assertEquals("Bonjour Sophie, oui ! Vous pouvez passer samedi matin.", text(message(chat, 1), R.id.item_message_left_tv_message));

        click(chat, R.id.chat_btn_send_message);
        // With an empty editor the send button only shows the chat_nomessage toast, and nothing
        // reaches the server.
        assertEquals(chat.getString(R.string.chat_nomessage), ShadowToast.getTextOfLatestToast());
        ((TextView) chat.findViewById(R.id.chat_edt_editmessage)).setText("Je confirme samedi.");
        click(chat, R.id.chat_btn_send_message);
        Harness.idle(1500);
        // The message is read back from the server's thread list for buyer 3, which proves it was
        // posted and not only added on screen.
        assertTrue(get("contactthreadbybuyerId/3").contains("Je confirme samedi."));
        // Three seed messages plus the new one. The new message sits at position 3 on the right
        // because the logged-in user wrote it.
        assertEquals(4, messages(chat).getAdapter().getItemCount());
        assertEquals("Je confirme samedi.", text(message(chat, 3), R.id.item_message_right_tv_message));

        // "see announce" opens the announce
        menu(chat, 1);
        // getNextStartedActivity consumes the intent. It is kept in see because the same announce
        // is opened again later under another account.
        Intent see = shadowOf(chat).getNextStartedActivity();
        // Built directly from see rather than through Harness.startNext, which would read the next
        // queued intent instead.
        MainActivity ad = (MainActivity) Robolectric.buildActivity(MainActivity.class, see).setup().get();
        Harness.idle(500);
        assertTrue(shown(ad) instanceof AdFragment);
        assertEquals("Vide appartement du Marais", text(ad, R.id.ad_tv_ad_name));

        // archive: confirm, stored on the server, the chat turns read-only
        menu(chat, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Harness.idle(1500);
        // archived_at appears in the server's JSON for the thread once it is archived.
        assertTrue(get("contactthreadbybuyerId/3").contains("archived_at"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_tv_archived).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.chat_edt_editmessage).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.chat_btn_settings).getVisibility());
        chat.onBackPressed();
        Harness.idle(300);
        assertTrue(shown(chat) instanceof MailBoxFragment);

        // Julien, who never wrote about this announce, contacts Camille from it: greeting, then a new thread
        ChatSingleton.destroy();
        // Only the stored login matters here. The returned activity is unused, and the announce is
        // opened again from see.
        Harness.loggedIn("julien.bernard@example.fr");
        MainActivity adJulien = (MainActivity) Robolectric.buildActivity(MainActivity.class, see).setup().get();
        Harness.idle(500);
        click(adJulien, R.id.ad_btn_rdv);
        MainActivity newChat = (MainActivity) Harness.startNext(adJulien);
        Harness.idle(500);
        // The greeting is chat_base_message formatted with the seller's first name. It is
        // prefilled in the editor of a thread that does not exist yet.
        String greeting = newChat.getString(R.string.chat_base_message, "Camille");
        assertEquals(greeting, text(newChat, R.id.chat_edt_editmessage));
        click(newChat, R.id.chat_btn_send_message);
        Harness.idle(1500);
        // Sending the greeting creates the thread on the server, so it now appears under buyer id
        // 2, the account just logged in.
        assertTrue(get("contactthreadbybuyerId/2").contains(greeting));
        assertEquals(greeting, text(message(newChat, 0), R.id.item_message_right_tv_message));
        // Camille answers on the new thread: a minute later Julien's chat shows it
        post(1, 2, 1, "Bonjour Julien, passez samedi.");
        assertTrue(refreshed());
        assertEquals(2, messages(newChat).getAdapter().getItemCount());
        assertEquals("Bonjour Julien, passez samedi.", text(message(newChat, 1), R.id.item_message_left_tv_message));
    }

    @Test
    public void aBuyerWithNeitherCivilityNorPictureIsListed() throws Exception {
        // an account made without civility nor picture writes to Camille about her announce
        send("createUser", "email=paul.petit%40example.fr&username=paul&password=secret1&firstname=Paul&lastname=Petit", 201);
        // The new account, user 4, writes as buyer on announce 1. This creates a thread whose
        // seller is user 1.
        post(1, 4, 4, "Le canapé est-il encore disponible ?");
        MainActivity main = mailbox(CAMILLE);
        click(main, R.id.mailbox_layout_bar);
        // The seller list now has the seed thread and the new one, with the new one second.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.mailbox_recycler)).getAdapter().getItemCount());
        assertEquals("Le canapé est-il encore disponible ?", text(row(main, 1), R.id.item_mailbox_tv_mail_preview));
    }

    @Test
    public void failedThreadCallsSaySoAndAreMadeAgainOnceTheServerIsBack() throws Exception {
        // from the login on the thread calls fail: the mailbox says so on both profiles
        Harness.server().failCalls("contactthread");
        MainActivity main = mailbox(CAMILLE);
        // A failed load must not look like an empty mailbox.
        assertEquals(View.GONE, main.findViewById(R.id.mailbox_nothingtoshow).getVisibility());
        assertFailureShown(main);
        click(main, R.id.mailbox_layout_bar);
        assertFailureShown(main);
        // the server is back: the next tries list each thread once
        Harness.server().failCalls(null);
        // Two profile switches retry each load. assertRow's count of one shows that a retry adds
        // no extra rows.
        click(main, R.id.mailbox_layout_bar);
        assertRow(main, "Julien Bernard", "Grand déménagement à la Croix-Rousse", "Bonjour, oui sans problème, ce week-end ?");
        click(main, R.id.mailbox_layout_bar);
        assertRow(main, "Sophie Dubois", "Vide appartement du Marais", "Parfait, je passe samedi vers 10 h.");
        // a minute of failed refreshes, then the server is back: the refreshes go on, as seller and as buyer
        Harness.server().failCalls("contactthread");
        // While the calls fail, no refresh can find a message, so no toast shows within the wait.
        assertFalse(refreshed());
        Harness.server().failCalls(null);
        // Sent after the failures stop, this message goes from buyer 3 on announce 1 to user 1 as
        // seller. It shows the seller refresh kept running through the failed minute.
        post(1, 3, 3, "Toujours d'accord pour samedi ?");
        assertTrue(refreshed());
        // User 2 writes as seller to buyer 1 on announce 2, which shows the buyer refresh also
        // goes on.
        post(2, 1, 2, "Samedi 11 h, ça vous va ?");
        assertTrue(refreshed());
    }

    @Test
    public void aMinuteLaterANewMessageGivesToastVibrationAndShowsInMailboxAndChat() throws Exception {
        MainActivity main = mailbox(SOPHIE);
        // User 1 writes as seller to buyer 3, the logged-in account, so the refresh brings a
        // message from the other side.
        post(1, 3, 1, "Samedi 10 h, c'est noté !");
        assertTrue(refreshed());
        // The new message also makes the device vibrate for 500 ms.
        assertEquals(500, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("Samedi 10 h, c'est noté !", text(row(main, 0), R.id.item_mailbox_tv_mail_preview));

        row(main, 0).performClick();
        MainActivity chat = (MainActivity) Harness.startNext(main);
        Harness.idle(500);
        // Three seed messages, the one above and this one make five. This one is last, on the
        // left.
        post(1, 3, 1, "Pensez à une camionnette.");
        assertTrue(refreshed());
        assertEquals(5, messages(chat).getAdapter().getItemCount());
        assertEquals("Pensez à une camionnette.", text(message(chat, 4), R.id.item_message_left_tv_message));
    }

    @Test
    public void afterLogOutTheOldAccountIsNoLongerRefreshedUntilTheNextLogin() throws Exception {
        MainActivity main = mailbox(CAMILLE);
        click(main, R.id.nav_profile);
        click(main, R.id.profile_tv_deco);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Harness.idle(300);
        // Posted after the logout: a refresh still running would pick it up.
        post(1, 3, 3, "Toujours d'accord pour samedi ?");
        assertEquals(ConnectionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clearNextStartedActivities();
        // what the app asks for from now on goes to a server that only records it
        List<String> asked = new ArrayList<>();
        // Port 0 lets the system pick a free port. Every request is recorded and answered 404.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        api.start();
        // Read before the setting changes below, since Harness.server() writes its own url into
        // apiUrl.
        String apiUrl = Harness.server().baseUrl();
        Harness.app().getSharedPreferences("Settings", 0).edit()
                .putString("apiUrl", "http://127.0.0.1:" + api.getAddress().getPort() + "/api/").commit();
        try {
            // No toast, and below no request recorded: after logout nothing polls the server at
            // all.
            assertFalse(refreshed());
        } finally {
            api.stop(0);
        }
        assertEquals("[]", asked.toString());

        // The real server's url is restored so the next login reaches the seed data.
        Harness.app().getSharedPreferences("Settings", 0).edit().putString("apiUrl", apiUrl).commit();
        MainActivity again = mailbox(CAMILLE);
        click(again, R.id.mailbox_layout_bar);
        post(1, 3, 3, "Je serai là à 10 h.");
        assertTrue(refreshed());
        assertEquals("Je serai là à 10 h.", text(row(again, 0), R.id.item_mailbox_tv_mail_preview));
    }

    @Test
    public void singletonSortsByLastMessageAndSignalsOnlyRecentMessagesFromOthers() throws Exception {
        // Every list the singleton pushes to a listener lands in pushed, in order.
        Got pushed = new Got();
        ChatSingleton chats = ChatSingleton.getInstance();
        chats.setOnThreadBuyerUpdatedListener(pushed::add);
        // Camille buys on threads 2 (last message 2000 min ago) and 3 (1200 min ago, from Julien)
        chats.getThreadBuyer(Harness.app(), 1, new Got());
        await(pushed, 1);
        assertEquals("[2, 3]", ids(pushed.get(0)));
        // None of these threads has a recent message from the other side, so the load shows no
        // toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Sophie answers on thread 2: it comes last, though the server still sends it first
        post(3, 1, 3, "Elle est encore là si besoin.");
        // notifyChange reloads the buyer threads and pushes the list again.
        chats.notifyChange(Harness.app(), "buyer");
        await(pushed, 2);
        // Lists are ordered by last message, oldest first, so the thread that just got a message
        // moves to the end.
        assertEquals("[3, 2]", ids(pushed.get(1)));
        // This message is recent and from the other side, so the new-message toast shows.
        assertEquals(Harness.app().getString(R.string.chat_new_message), ShadowToast.getTextOfLatestToast());

        // Sophie as seller: a change whose last message is from the other side but older than a day
        ChatSingleton.destroy();
        ShadowToast.reset();
        chats = ChatSingleton.getInstance();
        // Both listeners feed the same pushed list, so its size counts seller and buyer pushes
        // together.
        chats.setOnThreadSellerUpdatedListener(pushed::add);
        chats.setOnThreadBuyerUpdatedListener(pushed::add);
        chats.getThreadSeller(Harness.app(), 3, new Got());
        await(pushed, 3);
        // Archiving changes the thread without a new message, so its last message stays the old
        // one from the other side.
        send("archivethread", "threadId=2&userId=3");
        chats.notifyChange(Harness.app(), "seller");
        await(pushed, 4);
        assertNull(ShadowToast.getTextOfLatestToast());
        // ...and her own recent message as buyer
        chats.getThreadBuyer(Harness.app(), 3, new Got());
        await(pushed, 5);
        // User 3 writes as buyer on announce 1. A message from the logged-in user must not show a
        // toast.
        post(1, 3, 3, "Je viens avec un ami.");
        chats.notifyChange(Harness.app(), "buyer");
        await(pushed, 6);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void singletonWaitsForTheFirstLoadAndReadsTheFrenchDatesOnAnEnglishDevice() throws Exception {
        Got pushed = new Got();
        ChatSingleton chats = ChatSingleton.getInstance();
        chats.setOnThreadBuyerUpdatedListener(pushed::add);
        chats.getThreadBuyer(Harness.app(), 1, new Got());
        // a change notified before the first load is back waits for it
        chats.notifyChange(Harness.app(), "buyer");
        await(pushed, 1);
        post(3, 1, 3, "Elle est encore là si besoin.");
        chats.notifyChange(Harness.app(), "buyer");
        await(pushed, 2);
        // Thread 2 goes last only if its French dates were read correctly on this English device.
        assertEquals("[3, 2]", ids(pushed.get(1)));
        assertEquals(Harness.app().getString(R.string.chat_new_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void threadParsingDropsThreadsOfDisabledCreatorsAndGivesNullOnBadJson() throws Exception {
        // The seed JSON for buyer 1's threads, edited so that the first thread's creator is
        // disabled.
        JsonArray threads = JsonParser.parseString(get("contactthreadbybuyerId/1")).getAsJsonArray();
        threads.get(0).getAsJsonObject().getAsJsonObject("created_by").addProperty("enabled", false);
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/api/", ex -> {
            // Paths ending in /1 get the edited threads. Any other path gets a body that is not
            // JSON.
            byte[] body = (ex.getRequestURI().getPath().endsWith("/1") ? threads.toString() : "<html>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        api.start();
        try {
            Harness.app().getSharedPreferences("Settings", 0).edit()
                    .putString("apiUrl", "http://127.0.0.1:" + api.getAddress().getPort() + "/api/").commit();
            Got got = new Got();
            new JsonFromUrl(Harness.app()).getThreadBuyer(1, got);
            await(got, 1);
            // Seed order is [2, 3]. Thread 2, whose creator is now disabled, is dropped.
            assertEquals("[3]", ids(got.get(0)));
            new JsonFromUrl(Harness.app()).getThreadBuyer(2, got);
            await(got, 2);
            // Unreadable JSON reaches onResult with null, not onError, which in Got would throw.
            assertNull(got.get(1));
        } finally {
            api.stop(0);
        }
    }

    private static MainActivity mailbox(String email) {
        // Harness.loggedIn runs the splash with a stored login and lands on home. The chat tab
        // then opens the mailbox.
        MainActivity main = Harness.loggedIn(email);
        click(main, R.id.nav_chat);
        assertTrue(shown(main) instanceof MailBoxFragment);
        return main;
    }

    /** Lets the minute pass, then waits for the refresh's new-message toast. */
    private static boolean refreshed() {
        ShadowToast.reset();
        // 61 seconds takes the clock past the one-minute refresh. The toast is then awaited for up
        // to 5 s while Volley answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        String toast = Harness.app().getString(R.string.chat_new_message);
        boolean shown = Harness.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 5000);
        Harness.idle(300);
        return shown;
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // 800 ms of idling lets the Volley calls the click starts answer before the next
        // assertion.
        Harness.idle(800);
    }

    /** Opens the chat's options menu and picks the item at the given position. */
    private static void menu(MainActivity chat, int position) {
        click(chat, R.id.chat_btn_settings);
        // The options menu is a popup window whose content is a ListView. performItemClick goes
        // through its item click listener as a tap would.
        ListView items = (ListView) shadowOf(chat.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        Harness.idle(300);
    }

    private static void assertFailureShown(MainActivity main) {
        assertEquals(View.GONE, main.findViewById(R.id.mailbox_progressBar).getVisibility());
        assertEquals(main.getString(R.string.error005), ShadowToast.getTextOfLatestToast());
        // Reset so that the next check needs a new toast.
        ShadowToast.reset();
    }

    private static void assertRow(MainActivity main, String name, String announce, String last) {
        RecyclerView list = main.findViewById(R.id.mailbox_recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.mailbox_nothingtoshow).getVisibility());
        View row = row(main, 0);
        assertEquals(name, text(row, R.id.item_mailbox_tv_username));
        assertEquals(announce, text(row, R.id.item_mailbox_tv_ad_name));
        assertEquals(last, text(row, R.id.item_mailbox_tv_mail_preview));
        // Expected date shape: two-digit day, month word, four-digit year, then à and HH:mm.
        assertTrue(text(row, R.id.item_mailbox_tv_date).matches("\\d\\d \\S+ \\d{4} à \\d\\d:\\d\\d"));
    }

    private static View row(MainActivity main, int position) {
        return ((RecyclerView) main.findViewById(R.id.mailbox_recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView messages(MainActivity chat) {
        return chat.findViewById(R.id.chat_recyclerview_messages);
    }

    private static View message(MainActivity chat, int position) {
        RecyclerView list = messages(chat);
        // findViewHolderForAdapterPosition gives null for rows not laid out, so the position is
        // scrolled into view first.
        list.scrollToPosition(position);
        Harness.idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(MainActivity activity, int id) {
        // Searching from the decor view also finds views inside the shown fragment.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static String ids(List<ContactThreadModel> threads) {
        List<Integer> ids = new ArrayList<>();
        for (ContactThreadModel thread : threads) ids.add(thread.getId());
        return ids.toString();
    }

    private static void await(Got got, int size) {
        // Waits up to 5 s of looper idling for exactly size results. The assertion keeps a missing
        // callback from passing silently.
        assertTrue(Harness.idleUntil(() -> got.size() == size, 5000));
    }

    /** Collects the lists the thread calls give. */
    private static class Got extends ArrayList<List<ContactThreadModel>>
            implements JsonFromUrl.ContactThreadBuyerListener, JsonFromUrl.ContactThreadSellerListener {
        @Override public void onResult(List<ContactThreadModel> contacts) { add(contacts); }
        /**
         * Any error callback fails the test.
         */
        @Override public void onError(VolleyError error) { throw new AssertionError(error); }
    }

    /** A message written by another user, straight to the server. */
    private static void post(int announce, int buyer, int user, String text) throws Exception {
        // Example: post(1, 3, 3, text) sends announceId=1&buyerId=3&userId=3, so user 3 writes as
        // buyer 3 on announce 1. The message is URL-encoded so accents and spaces survive the
        // form.
        send("postthreadmessage", "announceId=" + announce + "&buyerId=" + buyer + "&userId=" + user
                + "&message=" + URLEncoder.encode(text, "UTF-8"));
    }

    private static void send(String path, String form) throws Exception {
        send(path, form, 200);
    }

    private static void send(String path, String form, int code) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Harness.server().baseUrl() + path).openConnection();
        // setDoOutput(true) makes HttpURLConnection send a POST with the form as its body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(code, c.getResponseCode());
    }

    private static String get(String path) throws Exception {
        try (InputStream in = new URL(Harness.server().baseUrl() + path).openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token. An empty body would throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
