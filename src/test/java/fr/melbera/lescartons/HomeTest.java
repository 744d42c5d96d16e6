/*
 * Robolectric tests of the home screen and the code behind it. The screen shows announces around
 * the device location or the profile city, as a list and as map markers. Tests cover city search
 * with suggestions, stuff-type filters and the location permission. Direct checks cover
 * HomeAdapter, HomeMapUtils, HomeSearchByCriteria, CartonsSingleton and JsonFromUrl's announce
 * parsing. Home is built from the intent the splash produces, with CartonsSingleton cleared so the
 * list is fetched again. Location comes from Robolectric's LocationManager shadow, and place names
 * come from CityGeocoder. Tests that need other answers point the apiUrl setting at a local
 * HttpServer.
 */
package fr.melbera.lescartons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pchmn.materialchips.model.Chip;
import com.sun.net.httpserver.HttpServer;

import fr.melbera.lescartons.Activities.Home.HomeAdapter;
import fr.melbera.lescartons.Activities.Home.HomeMapUtils;
import fr.melbera.lescartons.Activities.Home.HomeSearchByCriteria;
import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.Activities.SplashActivity;
import fr.melbera.lescartons.Models.JsonFromUrl;
import fr.melbera.lescartons.Models.Models.*;
import fr.melbera.lescartons.Singletons.CartonsSingleton;
import fr.melbera.lescartons.Singletons.UserSingleton;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/**
 * French qualifiers give the toasts and days-left texts asserted below. CityGeocoder resolves
 * profile cities and typed city names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR", shadows = CityGeocoder.class)
// native graphics: the suggestion drop-downs show only with it
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /**
     * Names of three seeded announces. The first two come back around the Paris point used below,
     * the third around Lyon.
     */
    private static final String MARAIS = "Vide appartement du Marais", OBERKAMPF = "Studio à vider, Oberkampf",
            CROIX_ROUSSE = "Grand déménagement à la Croix-Rousse";

    @Test
    public void j5ListsTheAnnouncesAroundTheDeviceWithMarkersAndOpensThem() {
        grantLocation();
        // A GPS location near the Paris seed announces, delivered before home opens.
        deviceAt(48.86, 2.37);
        MainActivity main = home("julien.bernard@example.fr");
        assertShown(main, OBERKAMPF, MARAIS);
        // The change button shows the big list, and a second press hides it again.
        main.findViewById(R.id.home_recycler_change).performClick();
        assertEquals(View.VISIBLE, shown(main, R.id.home_big_recycler));
        main.findViewById(R.id.home_recycler_change).performClick();
        assertEquals(View.GONE, shown(main, R.id.home_big_recycler));

        // Lets the recycler lay out its rows so getChildAt(0) has a view.
        Harness.idle(300);
        ((RecyclerView) main.findViewById(R.id.home_recycler)).getChildAt(0).performClick();
        assertOpens(main, OBERKAMPF);
        GoogleMap map = map(main);
        // Markers follow list order, so index 1 is MARAIS.
        Marker marais = map.getMarkers().get(1);
        // A marker click shows its info window. The info window click is what opens the announce.
        map.clickMarker(marais);
        map.clickInfoWindow(marais);
        assertOpens(main, MARAIS);
    }

    @Test
    public void j5HomeComesBackFromOtherScreensWithItsListAndMarkersFitted() {
        grantLocation();
        deviceAt(48.86, 2.37);
        MainActivity main = home("julien.bernard@example.fr");
        assertShown(main, OBERKAMPF, MARAIS);
        // The zoom after the camera fitted the markers. Coming back must give the same fit.
        float fitted = map(main).getCameraPosition().zoom;
        // within the minute the list comes from the cache; once the cache has expired, from the server
        for (boolean expired : new boolean[]{false, true}) {
            main.findViewById(R.id.nav_profile).performClick();
            Harness.idle(300);
            // Destroying CartonsSingleton empties its cache, as if the minute had passed, so the
            // return loads from the server.
            if (expired) CartonsSingleton.destroy();
            main.findViewById(R.id.nav_search).performClick();
            Harness.idle(1500);
            assertBackHome(main, fitted);
            main.findViewById(R.id.nav_alert).performClick();
            Harness.idle(300);
            if (expired) CartonsSingleton.destroy();
            main.onBackPressed();
            Harness.idle(1500);
            assertBackHome(main, fitted);
        }
    }

    private static void assertBackHome(MainActivity main, float fitted) {
        assertShown(main, OBERKAMPF, MARAIS);
        assertEquals(fitted, map(main).getCameraPosition().zoom, 0.01);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j5FallsBackToTheProfileCityAndShowsNothingWhereNoAnnounce() {
        grantLocation();
        // GPS is on but no location has come, so home uses the account's profile city, which
        // geocodes to Lyon.
        gpsOn();
        MainActivity main = home("julien.bernard@example.fr");
        assertShown(main, CROIX_ROUSSE);

        // a minute later the device gets a fix in Marseille, where nothing is on sale
        CartonsSingleton.destroy();
        // CityGeocoder's Marseille coordinates, where no seed announce is near.
        deviceAt(43.2965, 5.3698);
        Harness.idle(1500);
        assertEquals(View.VISIBLE, shown(main, R.id.home_tv_nothingtoshow));
        assertEquals(View.GONE, shown(main, R.id.home_recycler));
        assertEquals("Aucune annonce dans ce secteur.", ShadowToast.getTextOfLatestToast());
        assertTrue(map(main).getMarkers().isEmpty());
    }

    @Test
    public void j5AsksForACityWhenNeitherTheDeviceNorTheProfileCityIsPlaced() throws Exception {
        grantLocation();
        gpsOn();
        Intent toHome = toHome("julien.bernard@example.fr");
        // a profile city that the geocoder does not know
        UserSingleton.getUserSingletonInstance().getUserModel().setCity("Trifouilly");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toHome).setup().get();
        Harness.idle(1500);
        assertTrue(ShadowToast.showedToast("Choisissez d'abord une ville."));
        assertEquals(View.GONE, shown(main, R.id.homeProgressBarLayout));
        // The toolbar cover opens the search panel, where a city can still be picked.
        main.findViewById(R.id.toolbarCoverView).performClick();
        choose(main.findViewById(R.id.home_autocomplete_city), "Lyo");
        // The Lyon load is done once one marker is shown.
        Harness.idleUntil(() -> map(main).getMarkers().size() == 1, 5000);
        assertShown(main, CROIX_ROUSSE);
    }

    @Test
    public void j5HomeLeftBeforeItsMapOrClosedBeforeAFixLeavesNothingRunning() {
        grantLocation();
        gpsOn();
        Intent toHome = toHome("julien.bernard@example.fr");
        // the user leaves at once, before the map is ready
        Robolectric.buildActivity(MainActivity.class, toHome).create().start().resume().pause().stop().destroy();
        // or while the announces load: the server, which answers under its own lock, answers once home is closed
        synchronized (Harness.server()) {
            Robolectric.buildActivity(MainActivity.class, toHome).setup().pause().stop().destroy();
        }
        // The held answers now arrive at the destroyed activity.
        Harness.idle(1500);
        // the user closes home while it waits for a fix, which comes later
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class, toHome).setup();
        Harness.idle(1500);
        assertShown(closed.get(), CROIX_ROUSSE);
        closed.pause().stop().destroy();
        // The location comes after home is destroyed. The idle lets any listener still registered
        // run.
        deviceAt(48.86, 2.37);
        Harness.idle(500);
    }

    @Test
    public void j6SuggestsCitiesAndLoadsThePickedOne() throws Exception {
        grantLocation();
        // Location is granted but none comes, so the account's profile city gives the two Paris
        // announces.
        MainActivity main = home("camille.martin@example.fr");
        assertShown(main, OBERKAMPF, MARAIS);
        main.findViewById(R.id.toolbarCoverView).performClick();
        assertEquals(View.VISIBLE, shown(main, R.id.home_search_volet));
        AutoCompleteTextView city = main.findViewById(R.id.home_autocomplete_city);
        // "Lyo" matches Lyon in CityGeocoder, and the picked suggestion puts its address line in
        // the field.
        choose(city, "Lyo");
        assertEquals("Lyon, France", city.getText().toString());
        assertEquals(View.GONE, shown(main, R.id.home_search_volet));
        Harness.idleUntil(() -> map(main).getMarkers().size() == 1, 5000);
        assertShown(main, CROIX_ROUSSE);
    }

    @Test
    public void j7FiltersByStuffTypesAndRestoresEverythingWhenNothingMatches() throws Exception {
        // Without the location permission home has no place, so search asks for a city first.
        MainActivity noList = home("camille.martin@example.fr");
        noList.findViewById(R.id.home_btn_search).performClick();
        assertEquals("Choisissez d'abord une ville.", ShadowToast.getTextOfLatestToast());

        shadowOf(noList).clearNextStartedActivities();
        grantLocation();
        MainActivity main = home("camille.martin@example.fr");
        main.findViewById(R.id.toolbarCoverView).performClick();
        main.findViewById(R.id.home_btn_search).performClick();
        // With a city but no stuff type, search refuses and keeps the panel open.
        assertEquals("Choisissez au moins un type de meuble.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, shown(main, R.id.home_search_volet));

        ViewGroup chips = main.findViewById(R.id.home_actv_furnitures);
        // The chips view's second child is its text field.
        AutoCompleteTextView stuff = (AutoCompleteTextView) chips.getChildAt(1);
        choose(stuff, "Lamp");
        main.findViewById(R.id.home_btn_search).performClick();
        assertEquals(View.GONE, shown(main, R.id.home_search_volet));
        // The first suggestion for "Lamp" filters the list down to MARAIS.
        assertShown(main, MARAIS);
        // the marker left opens its own announce, not the first one of the full list
        GoogleMap map = map(main);
        map.clickMarker(map.getMarkers().get(0));
        map.clickInfoWindow(map.getMarkers().get(0));
        assertOpens(main, MARAIS);

        main.findViewById(R.id.toolbarCoverView).performClick();
        ((ViewGroup) ((ViewGroup) chips.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        choose(stuff, "Tapi");
        main.findViewById(R.id.home_btn_search).performClick();
        // No announce matches, so a dialog shows and the full list comes back with its markers.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertShown(main, OBERKAMPF, MARAIS);
    }

    @Test
    public void j17GrantingTheLocationRefreshesHome() {
        MainActivity main = home("camille.martin@example.fr");
        assertEquals(View.VISIBLE, shown(main, R.id.home_tv_nothingtoshow));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Home asks for fine location with request code 99, the code the results below are sent
        // with.
        assertEquals(99, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // The result is delivered by hand, as the system would after its dialog.
        main.onRequestPermissionsResult(99, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Autorisation refusée : la position n'est pas disponible.", ShadowToast.getTextOfLatestToast());
        grantLocation();
        // Granted in the shadow first, so the location calls home then makes are allowed.
        main.onRequestPermissionsResult(99, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Harness.idleUntil(() -> map(main).getMarkers().size() == 2, 5000);
        assertShown(main, OBERKAMPF, MARAIS);
    }

    @Test
    public void searchByStuffTypesKeepsEachAnnounceWithAMatchingStuffOnce() {
        // room has Canapé in its main room and Lampe in the other. rooms has no main room and
        // Table. none has only Canapé d'angle in its main room.
        AnnounceModel room = announce("room", "Canapé", "Lampe"), rooms = announce("rooms", null, "Table"),
                none = announce("none", "Canapé d'angle");
        List<AnnounceModel> all = Arrays.asList(room, rooms, none);
        GoogleMap[] map = new GoogleMap[1];
        // A map from a fragment that is never attached. The idle lets getMapAsync call back.
        new SupportMapFragment().getMapAsync(m -> map[0] = m);
        Harness.idle(100);
        List<Marker> markers = new ArrayList<>();

        // room matches two chips but is kept once. Canapé d'angle does not match Canapé, so names
        // must match whole.
        Pair<List<AnnounceModel>, List<Marker>> result = search(map[0], markers, all, "Lampe", "Canapé", "Table");
        assertEquals(Arrays.asList(room, rooms), result.first);
        assertEquals(2, result.second.size());
        // The snippet lists the main room's types, then the other rooms'.
        assertEquals("Canapé, Lampe", markers.get(0).getSnippet());
        // Matching is case-sensitive, and Tapis is in no announce. The empty result also empties
        // the markers list passed in.
        assertTrue(search(map[0], markers, all, "canapé", "Tapis").first.isEmpty());
        assertTrue(markers.isEmpty());
        // Without chips the same list instance comes back, with one marker per announce.
        assertSame(all, search(map[0], markers, all).first);
        assertEquals(3, markers.size());
    }

    @Test
    public void homeAdapterRowShowsStuffTypesDaysLeftAndFavorite() {
        String in5Days = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 5 * 86400000L));
        AnnounceModel both = announce("both", "Canapé", "Lampe"), roomless = announce("roomless", null, "Table", "Chaise");
        both.setEnd_date(in5Days);
        both.setFavorite(true);
        roomless.setEnd_date(in5Days);

        View row = bind(both);
        assertEquals("Canapé, Lampe", text(row, R.id.item_home_recycler_tv_details));
        // An end date five days ahead is shown as four days left.
        assertEquals("Encore 4 jours", text(row, R.id.item_home_recycler_tv_limit_date));
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_home_recycler_favorite).getVisibility());
        row = bind(roomless);
        assertEquals("Table, Chaise", text(row, R.id.item_home_recycler_tv_details));
        assertEquals(View.GONE, row.findViewById(R.id.item_home_recycler_favorite).getVisibility());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void homeAdapterRowOpensItsOwnAnnounceWhenHoldersAreMadeAhead() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView.Adapter adapter = new HomeAdapter(Arrays.asList(announce("first", "Canapé"), announce("second", "Lampe")));
        // a prefetch made the second holder before the first was bound
        RecyclerView.ViewHolder first = adapter.createViewHolder(new FrameLayout(activity), 0), second = adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(first, 0);
        adapter.bindViewHolder(second, 1);
        // A click on the first holder must open the first announce, not the one bound last.
        first.itemView.performClick();
        assertEquals("first", ((AnnounceModel) shadowOf(activity).getNextStartedActivity().getParcelableExtra("object")).getName());
    }

    @Test
    public void rowsMarkersAndSearchLeaveOutTypesWithoutNameAndMissingRooms() {
        // unnamed has a null among the other room's types, which is a type without translations.
        // bare has no main room, and its rooms are set to null below.
        AnnounceModel unnamed = announce("unnamed", "Canapé", "Lampe", null), bare = announce("bare", null);
        bare.setRooms(null);
        assertEquals("Canapé, Lampe", text(bind(unnamed), R.id.item_home_recycler_tv_details));
        // With neither rooms nor a main room the details are an empty string.
        assertEquals("", text(bind(bare), R.id.item_home_recycler_tv_details));
        GoogleMap[] map = new GoogleMap[1];
        new SupportMapFragment().getMapAsync(m -> map[0] = m);
        Harness.idle(100);
        assertEquals("Canapé, Lampe", HomeMapUtils.addMarker(Harness.app(), unnamed, map[0]).getSnippet());
        assertEquals("", HomeMapUtils.addMarker(Harness.app(), bare, map[0]).getSnippet());
        assertEquals("Canapé, Lampe", HomeMapUtils.addMarkerAdFragment(Harness.app(), unnamed, map[0]).getSnippet());
        assertEquals("", HomeMapUtils.addMarkerAdFragment(Harness.app(), bare, map[0]).getSnippet());
        // bare is left out of the search without failing on its null rooms.
        assertEquals(Collections.singletonList(unnamed), search(map[0], new ArrayList<>(), Arrays.asList(bare, unnamed), "Lampe").first);
    }

    @Test
    public void cartonsSingletonCachesAnnouncesPerCity() {
        Harness.server();
        CartonsSingleton.destroy();
        // Paris and Lyon coordinates in the latitude/longitude path form the GPS call takes.
        String paris = "48.8566/2.3522", lyon = "45.764/4.8357";
        // City 2 with the Paris place loads from the server; MARAIS is its last announce.
        assertEquals(MARAIS, lastOf(2, paris, false));
        // the same city within the minute is answered at once from the cache, whatever the place
        assertEquals(MARAIS, lastOf(2, lyon, true));
        // Another city id misses the cache and loads Lyon.
        assertEquals(CROIX_ROUSSE, lastOf(3, lyon, false));
        // city 0 always asks the server and leaves city 1's cache alone
        assertEquals(CROIX_ROUSSE, lastOf(0, lyon, false));
        assertEquals(CROIX_ROUSSE, lastOf(0, lyon, false));
        // City 1 was never cached by the city 0 calls, so it waits for the server too.
        assertEquals(MARAIS, lastOf(1, paris, false));
    }

    /** Home a minute after the splash: its preload of the profile city has expired. */
    private static MainActivity home(String email) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toHome(email)).setup().get();
        Harness.idle(1500);
        return main;
    }

    /** The intent the splash opens home with, a minute later. */
    private static Intent toHome(String email) {
        Harness.server();
        Harness.storeLogin(email);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Harness.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000);
        CartonsSingleton.destroy();
        // getNextStartedActivity consumes the intent. Callers may build several activities from
        // the one intent returned.
        return shadowOf(splash).getNextStartedActivity();
    }

    private static int shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    private static void grantLocation() {
        shadowOf((Application) Harness.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static LocationManager gpsOn() {
        LocationManager locations = (LocationManager) Harness.app().getSystemService(Context.LOCATION_SERVICE);
        // Only enables the provider. No location is delivered until deviceAt.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locations;
    }

    private static void deviceAt(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation passes the location to the listeners registered on the GPS provider.
        shadowOf(gpsOn()).simulateLocation(fix);
    }

    private static GoogleMap map(MainActivity main) {
        // The map arrives through a callback, so it is caught in an array. After 1 s without it,
        // the result is null.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)
                .getChildFragmentManager().findFragmentById(R.id.home_map)).getMapAsync(m -> map[0] = m);
        Harness.idleUntil(() -> map[0] != null, 1000);
        return map[0];
    }

    /** The list shows these announces, in this order, with a marker each. */
    private static void assertShown(MainActivity main, String... names) {
        RecyclerView list = main.findViewById(R.id.home_recycler);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, shown(main, R.id.home_tv_nothingtoshow));
        HomeAdapter rows = (HomeAdapter) list.getAdapter();
        assertEquals(Arrays.asList(names), IntStream.range(0, rows.getItemCount()).mapToObj(i -> rows.getItem(i).getName()).collect(Collectors.toList()));
        // Marker titles must follow list order too, which the marker-index clicks in other tests
        // rely on.
        assertEquals(Arrays.asList(names), map(main).getMarkers().stream().map(Marker::getTitle).collect(Collectors.toList()));
    }

    private static void assertOpens(MainActivity main, String name) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ad", next.getStringExtra("intentFragment"));
        assertEquals(name, ((AnnounceModel) next.getParcelableExtra("object")).getName());
    }

    /** Types the text and taps the first suggestion. */
    private static void choose(AutoCompleteTextView field, String text) throws Exception {
        // the window has the focus, so the field shows its suggestions
        ((ShadowViewRootImpl) Shadow.extract(field.getRootView().getParent())).callWindowFocusChanged(true);
        field.requestFocus();
        field.setText(text);
        assertTrue(Harness.idleUntil(field::isPopupShowing, 5000));
        // The drop-down is AutoCompleteTextView's private mPopup. Clicking its item 0 picks the
        // first suggestion as a tap would.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ((ListPopupWindow) popup.get(field)).performItemClick(0);
        Harness.idle(300);
    }

    private static StuffModel stuff(String type) {
        TranslationModel translation = new TranslationModel();
        translation.setName(type);
        StuffTypeModel stuffType = new StuffTypeModel();
        // A null type gives a stuff type with no translations, so it has no name to show.
        stuffType.setTranslations(type == null ? Collections.emptyList() : Collections.singletonList(translation));
        StuffModel stuff = new StuffModel();
        stuff.setType(stuffType);
        return stuff;
    }

    /** Main room with roomStuff (none when null), one more room with the others (null: a type without translations). */
    private static AnnounceModel announce(String name, String roomStuff, String... roomsStuff) {
        AnnounceModel announce = new AnnounceModel();
        announce.setName(name);
        announce.setEnd_date("2030-01-01");
        announce.setAddress(new AddressModel());
        if (roomStuff != null) {
            announce.setRoom(new RoomModel());
            announce.getRoom().setStuffs(Collections.singletonList(stuff(roomStuff)));
        }
        // rooms always holds exactly one extra room, even when no stuff types are given.
        announce.setRooms(Collections.singletonList(new RoomModel()));
        announce.getRooms().get(0).setStuffs(Arrays.stream(roomsStuff).map(HomeTest::stuff).collect(Collectors.toList()));
        return announce;
    }

    private static Pair<List<AnnounceModel>, List<Marker>> search(GoogleMap map, List<Marker> markers, List<AnnounceModel> all, String... chips) {
        // Each chip is built from its text with a null avatar.
        return HomeSearchByCriteria.searchByStuffTypes(Harness.app(),
                Arrays.stream(chips).map(chip -> new Chip(chip, null)).collect(Collectors.toList()), map, markers, all);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static View bind(AnnounceModel announce) {
        RecyclerView.Adapter adapter = new HomeAdapter(Collections.singletonList(announce));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(Harness.app()), 0);
        adapter.bindViewHolder(holder, 0);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The last of the city's announces from CartonsSingleton, checking whether they came at once (from the cache). */
    private static String lastOf(int city, String gps, boolean atOnce) {
        List<List<AnnounceModel>> got = new ArrayList<>();
        CartonsSingleton.getInstance().getAnnouncesByGPS(Harness.app(), city, gps, new JsonFromUrl.AnnounceByGPSListener() {
            @Override
            public void onResult(List<AnnounceModel> list) {
                got.add(list);
            }

            @Override
            public void onError(String error) {
            }
        });
        // A result before getAnnouncesByGPS returns can only have come from the cache.
        assertEquals(atOnce, !got.isEmpty());
        assertTrue(Harness.idleUntil(() -> !got.isEmpty(), 5000));
        return got.get(0).get(got.get(0).size() - 1).getName();
    }

    @Test
    public void j5WithoutNetworkHomeStopsLoadingAndShowsNothing() {
        grantLocation();
        gpsOn();
        MainActivity main = home("julien.bernard@example.fr");
        assertShown(main, CROIX_ROUSSE);
        // the network is lost, then the device gets a fix
        Harness.app().getSharedPreferences("Settings", 0).edit().putString("apiUrl", "http://127.0.0.1:1/api/").commit();
        // Without the cache the new location has to reach the server.
        CartonsSingleton.destroy();
        deviceAt(48.86, 2.37);
        assertTrue(Harness.idleUntil(() -> shown(main, R.id.home_tv_nothingtoshow) == View.VISIBLE, 5000));
        assertEquals(View.GONE, shown(main, R.id.homeProgressBarLayout));
    }

    @Test
    public void announcesWithAnUnreadableOrMissingEndDateAreLeftOut() throws Exception {
        JsonArray found;
        try (java.io.InputStream in = new java.net.URL(Harness.server().baseUrl() + "announcebygpsforapp/48.8566/2.3522").openStream()) {
            found = JsonParser.parseReader(new java.io.InputStreamReader(in, "UTF-8")).getAsJsonArray();
        }
        // served starts as the seed answer unchanged. Two edited copies of its first announce are
        // appended.
        JsonArray served = found.deepCopy();
        // one copy with an end date in another format, one without its end date
        for (String endDate : new String[]{"31/12/2099", null}) {
            JsonObject odd = found.get(0).getAsJsonObject().deepCopy();
            odd.getAsJsonObject("announceResult").remove("end_date");
            // One copy gets end_date in day/month/year form; the other has none.
            if (endDate != null) odd.getAsJsonObject("announceResult").addProperty("end_date", endDate);
            served.add(odd);
        }
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/api/", ex -> {
            byte[] body = served.toString().getBytes(StandardCharsets.UTF_8);
            // JSON with a UTF-8 charset, so the accented names decode.
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        api.start();
        try {
            Harness.app().getSharedPreferences("Settings", 0).edit()
                    .putString("apiUrl", "http://127.0.0.1:" + api.getAddress().getPort() + "/api/").commit();
            List<List<AnnounceModel>> got = new ArrayList<>();
            new JsonFromUrl(Harness.app()).getAnnounceByGPS("48.8566/2.3522", new JsonFromUrl.AnnounceByGPSListener() {
                @Override
                public void onResult(List<AnnounceModel> list) {
                    got.add(list);
                }

                @Override
                public void onError(String error) {
                }
            });
            assertTrue(Harness.idleUntil(() -> !got.isEmpty(), 5000));
            // Only the two seed announces remain; both edited copies are dropped.
            assertEquals(Arrays.asList(OBERKAMPF, MARAIS), got.get(0).stream().map(AnnounceModel::getName).collect(Collectors.toList()));
        } finally {
            api.stop(0);
        }
    }
}
