package fr.melbera.lescartons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.Activities.SplashActivity;
import fr.melbera.lescartons.stubs.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared by the tests and the start launcher: the API stand-in, settings, looper idling, screenshots. */
public final class Harness {

    private static ApiServer server;

    private Harness() {}

    /** The picture hosts that the app's code names; they are reached on the stand-in server. */
    private static final List<String> PICTURE_HOSTS = Arrays.asList("www.boxshop.example", "www.app-host.example", "www.moving-app.example");

    /** Starts the API stand-in once per JVM with fresh seed data and points the app's settings at it. */
    public static ApiServer server() {
        if (server == null) {
            server = ApiServer.start(0);
        }
        routePictureHosts(server.baseUrl().replace("/api/", ""));
        app().getSharedPreferences("Settings", 0).edit().putString("apiUrl", server.baseUrl()).commit();
        return server;
    }

    /**
     * Routes https to the picture hosts onto the stand-in server, as a device's network would reach
     * them; other hosts are unknown. The JVM keeps one URL handler factory for all the sandboxes, so
     * the server's address is read at each connection.
     */
    private static void routePictureHosts(String server) {
        System.setProperty("lescartons.pictures", server);
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!PICTURE_HOSTS.contains(url.getHost())) throw new UnknownHostException(url.getHost());
                    return new URL(System.getProperty("lescartons.pictures") + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) { // by an earlier call or sandbox
        }
    }

    /** A fresh server (seed state) for tests that change the server's data. */
    public static ApiServer freshServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        return server();
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores what a returning user has: the slider seen and the login. */
    public static void storeLogin(String email) {
        app().getSharedPreferences("Slider", 0).edit().putString("isSliderOn", "ON").commit();
        app().getSharedPreferences("Login", 0).edit().putString("user", email).commit();
    }

    /** Runs the main looper (with the clock) until the condition holds; Volley answers arrive through it. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    public static void idle(long ms) {
        idleUntil(() -> false, ms);
    }

    /** Starts the activity the given one started last, as the system would. */
    public static Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            System.out.println("implicit intent: " + next);
            next = shadowOf(from).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app as a returning user and gives the MainActivity that the splash opens on home. */
    public static MainActivity loggedIn(String email) {
        server();
        storeLogin(email);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        if (!idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000)) {
            throw new AssertionError("the splash opened nothing");
        }
        MainActivity main = (MainActivity) startNext(splash);
        idle(500);
        return main;
    }

    /** Saves the activity's window as target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
