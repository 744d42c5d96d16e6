// Stand-in for the marketplace API (https://www.marketplace.example/api/): a small HTTP server on
// 127.0.0.1 answering every call of Models/JsonFromUrl with the JSON shapes it parses, computed from
// seed.json (loaded at start, relative dates made absolute, state kept in memory). It also serves the
// pictures that the app loads from its picture hosts (media/cache/...), as plain placeholders.
package fr.melbera.lescartons.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer {

    private static final double RADIUS_KM = 30;
    private static final long MINUTE = 60_000L, DAY = 1440 * MINUTE;
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    // placeholder colours: sand for a room, teal for a profile picture
    private static final Color ROOM = new Color(0xD9B98C), PROFILE = new Color(0x3C8D93);

    private final HttpServer server;
    private final JsonObject data;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private int nextId = 1;
    /** For tests: the call (first path part, e.g. "userbyemail") that answers 500, as a failing server; null for none. */
    public volatile String failing;

    private ApiServer(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
        long now = System.currentTimeMillis();
        // relative seed dates become absolute once, at start
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            u.addProperty("created_ms", now - u.get("created_days_ago").getAsLong() * DAY);
        }
        for (JsonElement e : list("announces")) {
            JsonObject a = e.getAsJsonObject();
            a.addProperty("created_ms", now - a.get("created_days_ago").getAsLong() * DAY);
            a.addProperty("end_ms", now + a.get("end_in_days").getAsLong() * DAY);
            if (a.has("visit_in_days")) a.addProperty("visit_ms", now + a.get("visit_in_days").getAsLong() * DAY);
            for (JsonElement r : a.getAsJsonArray("rooms")) {
                r.getAsJsonObject().addProperty("id", nextId++);
                for (JsonElement s : r.getAsJsonObject().getAsJsonArray("stuffs")) s.getAsJsonObject().addProperty("id", nextId++);
            }
            for (JsonElement o : a.getAsJsonArray("other_items")) o.getAsJsonObject().addProperty("id", nextId++);
        }
        int threadId = 1;
        for (JsonElement e : list("threads")) {
            JsonObject t = e.getAsJsonObject();
            t.addProperty("id", threadId++);
            if (t.has("archived_days_ago")) t.addProperty("archived_ms", now - t.get("archived_days_ago").getAsLong() * DAY);
            for (JsonElement m : t.getAsJsonArray("messages")) {
                m.getAsJsonObject().addProperty("id", nextId++);
                m.getAsJsonObject().addProperty("at_ms", now - m.getAsJsonObject().get("minutes_ago").getAsLong() * MINUTE);
            }
        }
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one) with the data of seed.json. */
    public static ApiServer start(int port) {
        try (Reader reader = new InputStreamReader(ApiServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ApiServer api = new ApiServer(server, JsonParser.parseReader(reader).getAsJsonObject());
            server.createContext("/api/", api::handle);
            server.createContext("/media/cache/", api::picture);
            server.start();
            return api;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    /**
     * media/cache/main_room_picture/NAME and media/cache/profile_picture/NAME: for a room picture or a
     * user's picture_name that the data holds, a PNG of one solid colour (a room's at its picture_size);
     * any other name is 404, as on a picture host.
     */
    private synchronized void picture(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring("/media/cache/".length()).split("/", 2);
        Color colour = null;
        int width = 200, height = 200;
        if (path.length == 2 && path[0].equals("main_room_picture")) {
            for (JsonElement a : list("announces")) {
                for (JsonElement r : a.getAsJsonObject().getAsJsonArray("rooms")) {
                    if (path[1].equals(r.getAsJsonObject().get("picture").getAsString())) {
                        colour = ROOM;
                        width = r.getAsJsonObject().getAsJsonArray("picture_size").get(0).getAsInt();
                        height = r.getAsJsonObject().getAsJsonArray("picture_size").get(1).getAsInt();
                    }
                }
            }
        } else if (path.length == 2 && path[0].equals("profile_picture")) {
            for (JsonElement u : list("users")) {
                JsonElement name = u.getAsJsonObject().get("picture_name");
                if (name != null && path[1].equals(name.getAsString())) colour = PROFILE;
            }
        }
        if (colour == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        ex.getResponseBody().write(png.toByteArray());
        ex.close();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring("/api/".length()).split("/");
        if (path[0].equals(failing)) {
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        int code = 200;
        JsonElement out;
        try {
            Map<String, String> files = new HashMap<>();
            Map<String, String> form = form(ex, files);
            long now = System.currentTimeMillis();
            switch (path[0]) {
                case "stuffTypes":
                    out = new JsonArray();
                    for (JsonElement t : list("stuff_types")) out.getAsJsonArray().add(stuffType(t.getAsJsonObject()));
                    break;
                case "announcebygpsforapp":
                    out = nearby(Double.parseDouble(path[1].replace(',', '.')), Double.parseDouble(path[2].replace(',', '.')));
                    break;
                case "userbyemail":
                    JsonObject found = userByEmail(path[1]);
                    // unknown email: an empty object, which the app reads as "no account"
                    out = found == null ? new JsonObject() : user(found, true);
                    break;
                case "loginuser":
                    JsonObject login = userByEmail(form.get("useremail"));
                    if (login == null || !login.get("password").getAsString().equals(form.get("userpassword"))) {
                        code = 401;
                        out = error("Email ou mot de passe incorrect");
                    } else {
                        login.addProperty("last_login_ms", now);
                        out = user(login, true);
                    }
                    break;
                case "createUser":
                    if (userByEmail(form.get("email")) != null) {
                        code = 409;
                        out = error("Cet email est déjà utilisé");
                        break;
                    }
                    JsonObject u = new JsonObject();
                    u.addProperty("id", maxId("users") + 1);
                    for (String key : new String[]{"civility", "firstname", "lastname", "email", "username", "password", "birthdate", "city"}) {
                        u.addProperty(key, form.get(key));
                    }
                    if (files.containsKey("pictureName")) u.addProperty("picture_name", u.get("id") + "-" + files.get("pictureName"));
                    u.addProperty("created_ms", now);
                    list("users").add(u);
                    code = 201;
                    out = user(u, true);
                    break;
                case "contactthreadbybuyerId":
                case "contactthreadbysellerId":
                    int userId = Integer.parseInt(path[1]);
                    boolean buyer = path[0].equals("contactthreadbybuyerId");
                    out = new JsonArray();
                    for (JsonElement e : list("threads")) {
                        JsonObject t = e.getAsJsonObject();
                        int id = buyer ? t.get("buyer").getAsInt() : find("announces", t.get("announce").getAsInt()).get("created_by").getAsInt();
                        if (id == userId) out.getAsJsonArray().add(thread(t));
                    }
                    break;
                case "postthreadmessage":
                    int announceId = Integer.parseInt(form.get("announceId")), buyerId = Integer.parseInt(form.get("buyerId"));
                    if (find("announces", announceId) == null || find("users", buyerId) == null) {
                        code = 404;
                        out = error("Annonce ou acheteur inconnu");
                        break;
                    }
                    JsonObject thread = null;
                    for (JsonElement e : list("threads")) {
                        JsonObject t = e.getAsJsonObject();
                        if (t.get("announce").getAsInt() == announceId && t.get("buyer").getAsInt() == buyerId) thread = t;
                    }
                    // first message between this buyer and this announce: a new thread
                    if (thread == null) {
                        thread = new JsonObject();
                        thread.addProperty("id", maxId("threads") + 1);
                        thread.addProperty("announce", announceId);
                        thread.addProperty("buyer", buyerId);
                        thread.add("messages", new JsonArray());
                        list("threads").add(thread);
                    }
                    JsonObject message = new JsonObject();
                    message.addProperty("id", nextId++);
                    message.addProperty("by", Integer.parseInt(form.get("userId")));
                    message.addProperty("text", form.get("message"));
                    message.addProperty("at_ms", now);
                    thread.getAsJsonArray("messages").add(message);
                    out = thread(thread);
                    break;
                case "archivethread":
                    JsonObject archived = find("threads", Integer.parseInt(form.get("threadId")));
                    if (archived == null) {
                        code = 404;
                        out = error("Discussion inconnue");
                        break;
                    }
                    archived.addProperty("archived_ms", now);
                    out = thread(archived);
                    break;
                default:
                    code = 404;
                    out = error("Inconnu : " + path[0]);
            }
        } catch (RuntimeException e) {
            System.err.println("ApiServer: bad request " + ex.getRequestURI() + ": " + e);
            code = 400;
            out = error(String.valueOf(e));
        }
        byte[] body = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // Announces whose address lies within RADIUS_KM of the point, each wrapped as "announceResult"
    private JsonArray nearby(double lat, double lon) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("announces")) {
            JsonObject a = e.getAsJsonObject(), address = a.getAsJsonObject("address");
            double lat2 = address.get("lat").getAsDouble(), lon2 = address.get("lng").getAsDouble();
            double h = Math.pow(Math.sin(Math.toRadians(lat2 - lat) / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon) / 2), 2);
            if (2 * 6371 * Math.asin(Math.sqrt(h)) <= RADIUS_KM) {
                JsonObject result = new JsonObject();
                result.add("announceResult", announce(a, true));
                out.add(result);
            }
        }
        return out;
    }

    private JsonObject announce(JsonObject a, boolean withUsers) {
        JsonObject j = new JsonObject();
        int id = a.get("id").getAsInt();
        String created = iso(a.get("created_ms").getAsLong());
        j.addProperty("id", id);
        j.add("name", a.get("name"));
        j.add("description", a.get("description"));
        j.add("favorite", a.get("favorite"));
        j.add("rating", a.get("rating"));
        j.addProperty("reference", String.format("ANN%05d", id));
        j.addProperty("status", 1);
        j.addProperty("end_date", iso(a.get("end_ms").getAsLong()));
        if (a.has("visit_ms")) j.addProperty("preferred_visit_date", iso(a.get("visit_ms").getAsLong()));
        j.addProperty("created_at", created);
        j.addProperty("updated_at", created);
        JsonObject address = a.getAsJsonObject("address").deepCopy();
        address.addProperty("id", id);
        j.add("address", address);
        // every room goes in "rooms", the first one marked room_main
        JsonArray rooms = new JsonArray();
        for (JsonElement e : a.getAsJsonArray("rooms")) {
            JsonObject r = e.getAsJsonObject(), room = new JsonObject();
            room.add("id", r.get("id"));
            room.addProperty("reference", String.format("PIE%05d", r.get("id").getAsInt()));
            room.add("picture_name", r.get("picture"));
            room.addProperty("room_main", rooms.size() == 0 ? 1 : 0);
            room.addProperty("created_at", created);
            room.addProperty("updated_at", created);
            room.add("room_type", typed(find("room_types", r.get("type").getAsInt())));
            JsonArray stuffs = new JsonArray();
            for (JsonElement se : r.getAsJsonArray("stuffs")) {
                JsonObject s = se.getAsJsonObject(), stuff = new JsonObject();
                stuff.add("id", s.get("id"));
                stuff.addProperty("reference", String.format("OBJ%05d", s.get("id").getAsInt()));
                stuff.add("description", s.get("description"));
                stuff.add("pos_x", s.get("x"));
                stuff.add("pos_y", s.get("y"));
                stuff.add("price", s.get("price"));
                stuff.add("state", s.get("state"));
                stuff.addProperty("sold", s.has("sold") && s.get("sold").getAsBoolean());
                stuff.addProperty("created_at", created);
                stuff.addProperty("updated_at", created);
                stuff.add("type", stuffType(find("stuff_types", s.get("type").getAsInt())));
                stuffs.add(stuff);
            }
            room.add("stuffs", stuffs);
            rooms.add(room);
        }
        j.add("rooms", rooms);
        JsonArray others = new JsonArray();
        for (JsonElement e : a.getAsJsonArray("other_items")) {
            JsonObject o = e.getAsJsonObject(), item = new JsonObject();
            item.add("id", o.get("id"));
            item.add("title", o.get("title"));
            item.add("buy_date", o.get("buy_date"));
            item.addProperty("created_at", created);
            item.addProperty("updated_at", created);
            others.add(item);
        }
        j.add("other_items", others);
        if (withUsers) {
            JsonObject creator = user(find("users", a.get("created_by").getAsInt()), false);
            j.add("created_by", creator);
            j.add("updated_by", creator);
        }
        return j;
    }

    private JsonObject user(JsonObject u, boolean withAnnounces) {
        JsonObject j = new JsonObject();
        String email = u.get("email").getAsString(), created = iso(u.get("created_ms").getAsLong());
        j.add("id", u.get("id"));
        j.addProperty("username", u.has("username") ? u.get("username").getAsString() : email);
        j.addProperty("username_canonical", j.get("username").getAsString().toLowerCase(Locale.ROOT));
        j.addProperty("email", email);
        j.addProperty("email_canonical", email.toLowerCase(Locale.ROOT));
        j.addProperty("enabled", true);
        j.addProperty("password", sha256(u.get("password").getAsString()));
        if (u.has("last_login_ms")) j.addProperty("last_login", iso(u.get("last_login_ms").getAsLong()));
        for (String key : new String[]{"civility", "firstname", "lastname", "birthdate", "city", "picture_name"}) {
            if (u.has(key)) j.add(key, u.get(key));
        }
        j.addProperty("optin_partenaires", false);
        j.addProperty("optin_les_cartons", false);
        j.addProperty("cgv_validation", true);
        if (withAnnounces) {
            JsonArray announces = new JsonArray();
            for (JsonElement e : list("announces")) {
                if (e.getAsJsonObject().get("created_by").equals(u.get("id"))) announces.add(announce(e.getAsJsonObject(), false));
            }
            j.add("announces", announces);
        }
        j.addProperty("created_at", created);
        j.addProperty("updated_at", created);
        return j;
    }

    private JsonObject thread(JsonObject t) {
        JsonObject j = new JsonObject();
        JsonArray messages = new JsonArray();
        JsonArray seed = t.getAsJsonArray("messages");
        SimpleDateFormat french = new SimpleDateFormat("dd MMM yyyy 'à' HH:mm", Locale.FRANCE);
        for (JsonElement e : seed) {
            JsonObject m = e.getAsJsonObject(), message = new JsonObject();
            JsonObject author = user(find("users", m.get("by").getAsInt()), false);
            String at = french.format(new Date(m.get("at_ms").getAsLong()));
            message.add("id", m.get("id"));
            message.add("message", m.get("text"));
            message.addProperty("created_at", at);
            message.addProperty("updated_at", at);
            message.add("created_by", author);
            message.add("updated_by", author);
            messages.add(message);
        }
        JsonObject first = seed.get(0).getAsJsonObject(), last = seed.get(seed.size() - 1).getAsJsonObject();
        JsonObject buyer = user(find("users", t.get("buyer").getAsInt()), false);
        j.add("id", t.get("id"));
        j.addProperty("created_at", iso(first.get("at_ms").getAsLong()));
        j.addProperty("updated_at", iso(last.get("at_ms").getAsLong()));
        if (t.has("archived_ms")) j.addProperty("archived_at", iso(t.get("archived_ms").getAsLong()));
        j.add("messages", messages);
        j.add("announce", announce(find("announces", t.get("announce").getAsInt()), true));
        j.add("buyer", buyer);
        // the buyer opens the thread
        j.add("created_by", buyer);
        j.add("updated_by", user(find("users", last.get("by").getAsInt()), false));
        return j;
    }

    private JsonObject stuffType(JsonObject t) {
        JsonObject j = typed(t);
        JsonArray ages = t.getAsJsonArray("ages");
        String[] keys = {"age_under1", "age2_3", "age4_6", "age6_10", "age_over10"};
        for (int i = 0; i < keys.length; i++) j.add(keys[i], ages.get(i));
        return j;
    }

    // id, dates, locales and the French translation of a stuff or room type
    private JsonObject typed(JsonObject t) {
        JsonObject j = new JsonObject(), translation = new JsonObject();
        JsonArray translations = new JsonArray();
        translation.add("id", t.get("id"));
        translation.addProperty("locale", "fr");
        translation.add("name", t.get("name"));
        translations.add(translation);
        j.add("id", t.get("id"));
        j.add("created_at", data.get("catalogue_date"));
        j.add("updated_at", data.get("catalogue_date"));
        j.addProperty("current_locale", "fr");
        j.addProperty("default_locale", "fr");
        j.add("translations", translations);
        return j;
    }

    private JsonArray list(String name) {
        return data.getAsJsonArray(name);
    }

    private JsonObject find(String name, int id) {
        for (JsonElement e : list(name)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private int maxId(String name) {
        int max = 0;
        for (JsonElement e : list(name)) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        return max;
    }

    private JsonObject userByEmail(String email) {
        for (JsonElement e : list("users")) {
            if (e.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject error(String message) {
        JsonObject j = new JsonObject();
        j.addProperty("error", message);
        return j;
    }

    // Dates as yyyy-MM-ddTHH:mm:ss+hh:mm in the local zone (the app drops the offset and reads them locally)
    private static String iso(long ms) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    private static String sha256(String text) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Form fields of a urlencoded or multipart body; file parts go to files as name -> file name
    private static Map<String, String> form(HttpExchange ex, Map<String, String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = new HashMap<>();
        if (type.startsWith("multipart/")) {
            String raw = bytes.toString("ISO-8859-1"), boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : raw.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split), value = part.substring(split + 4, part.length() - 2);
                Matcher name = NAME.matcher(head), file = FILENAME.matcher(head);
                if (!name.find()) continue;
                if (file.find()) files.put(name.group(1), file.group(1));
                else form.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else if (bytes.size() > 0) {
            for (String pair : bytes.toString("UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
