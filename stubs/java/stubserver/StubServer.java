/*
 * One synchronized HTTPS handler answers the app's API, the reverse geocoder and Path, choosing by
 * the Host header with any port stripped. App calls are routed on the method, the count of path
 * segments and the first segment: GET /api/events/7 gives "GET 4 api", because the leading slash
 * yields an empty first element. All state lives in one JSON object that start loads once, and
 * later calls to start do nothing; tables missing from the data file start empty, and uploads are
 * kept only in memory. The single counter next supplies ids for users, uploads and moments alike.
 * addEvent and state let tests seed and inspect that object, sharing the class lock with handle.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's server (https://cms.example, and https://auth-server.example for the
 * Weibo sign-in page), the reverse geocoder (https://nominatim.openstreetmap.org/reverse) and
 * Path (https://partner.path.com). One HTTPS server on port 443 of the address cms.example resolves
 * to answers all four names, told apart by the Host header. Its state starts from a data file
 * (system property stub.data, else stubs/data/server.json; files/ beside it are served at the
 * download URL, static/ under /static/) and grows with what it is sent.
 */
public class StubServer {
    private static final Gson GSON = new Gson();

    private static HttpsServer server;
    /** The data file's tables plus everything sent since: users, accessTokens, steps, ... */
    private static JsonObject db;
    private static File dir;
    private static final Map<String, byte[]> uploads = new HashMap<>();
    private static int next = 1000;

    public static synchronized void start() {
        if (server != null)
            return;
        try {
            File data = new File(System.getProperty("stub.data", "stubs/data/server.json"));
            dir = data.getAbsoluteFile().getParentFile();
            try (Reader reader = Files.newBufferedReader(data.toPath())) {
                db = JsonParser.parseReader(reader).getAsJsonObject();
            }
            for (String table : new String[]{"users", "accessTokens", "steps", "eventPictures",
                    "pathCodes", "pathTokens", "moments"})
                if (!db.has(table))
                    db.add(table, new JsonArray());
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("cms.example"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server.createContext("/", StubServer::handle);
            server.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts the server alone; the optional argument names another data file.
     */
    public static void main(String[] args) {
        if (args.length > 0)
            System.setProperty("stub.data", args[0]);
        start();
    }

    /**
     * For tests: adds event id as a copy of event likeId (club, DJs, texts) with the given times
     * ("2016-06-18T13:00:00.000Z" as TimeUtils.getTsFromDate writes them).
     */
    public static synchronized void addEvent(String id, String likeId, String startTime, String endTime, String momentTime) {
        JsonObject event = find("events", "id", likeId).deepCopy();
        event.addProperty("id", id);
        event.addProperty("startTime", startTime);
        event.addProperty("endTime", endTime);
        event.addProperty("heinekenMomentTime", momentTime);
        db.getAsJsonArray("events").add(event);
    }

    /**
     * For tests: a copy of the whole state (data file tables, users, accessTokens, steps,
     * eventPictures with the uploads, Path codes, tokens and moments).
     */
    public static synchronized JsonObject state() {
        return db.deepCopy();
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String[] path = ex.getRequestURI().getPath().split("/");
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String route = ex.getRequestMethod() + " " + path.length + " " + (path.length > 1 ? path[1] : "");
            if (host.equals("nominatim.openstreetmap.org"))
                geocode(ex, query);
            else if (host.equals("partner.path.com"))
                path(ex, route, path, query, body);
            else
                app(ex, route, path, query, body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, error(500, "Error", e.toString(), null));
        }
        ex.close();
    }

    // ---------- the app's server ---------- //

    private static void app(HttpExchange ex, String route, String[] path, Map<String, String> query, byte[] body) throws IOException {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        switch (route) {
            case "GET 4 api":
                if (path[2].equals("events") && path[3].equals("filtered")) {
                    JsonArray events = new JsonArray();
                    for (JsonElement e : where("events", query))
                        events.add(event(e.getAsJsonObject()));
                    reply(ex, 200, events);
                } else if (path[2].equals("events")) {
                    JsonObject event = find("events", "id", path[3]);
                    reply(ex, event != null ? 200 : 404, event != null ? event(event) : notFound("event " + path[3]));
                } else if (path[2].equals("users")) {
                    JsonObject user = signedIn(token, path[3]);
                    reply(ex, user != null ? 200 : 401, user != null ? shown(user) : unauthorized());
                } else {
                    reply(ex, 404, notFound(path[3]));
                }
                break;
            case "GET 3 api":
                if (path[2].equals("DJs"))
                    reply(ex, 200, db.get("djs"));
                else if (path[2].equals("VJMedias"))
                    reply(ex, 200, db.get("vjMedias"));
                else if (path[2].equals("videoselections"))
                    reply(ex, 200, where("videoSelections", query));
                else
                    reply(ex, 404, notFound(path[2]));
                break;
            case "GET 5 api":
                JsonObject event = find("events", "id", path[3]);
                if (event != null && path[4].equals("djs")) {
                    reply(ex, 200, event(event).get("dJs"));
                } else if (event != null) {
                    query.put("filter[where][eventId]", path[3]);
                    reply(ex, 200, where("eventPictures", query));
                } else {
                    reply(ex, 404, notFound("event " + path[3]));
                }
                break;
            case "GET 6 api":
                if (path[2].equals("steps")) {
                    reply(ex, 200, object("rank", rank(path[3], path[4])));
                } else {
                    byte[] file = uploads.get(path[5]);
                    File stored = new File(dir, "files/" + path[5]);
                    if (file == null && stored.isFile())
                        file = Files.readAllBytes(stored.toPath());
                    send(ex, file != null ? 200 : 404, path[5].endsWith(".png") ? "image/png" : "image/jpeg",
                            file != null ? file : bytes(notFound(path[5])));
                }
                break;
            case "GET 3 static":
                File page = new File(dir, "static/" + path[2]);
                if (page.isFile())
                    send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()));
                else
                    reply(ex, 404, notFound(path[2]));
                break;
            case "GET 3 auth":
                signIn(ex, path[2], query.get("name"));
                break;
            case "POST 3 api":
                signUp(ex, json(body).getAsJsonObject());
                break;
            case "POST 4 api":
                if (path[3].equals("login")) {
                    JsonObject in = json(body).getAsJsonObject();
                    JsonObject user = find("users", "email", string(in, "email"));
                    String password = user != null ? string(user, "password") : null;
                    if (password != null && password.equals(string(in, "password")))
                        reply(ex, 200, newToken(user));
                    else
                        reply(ex, 401, error(401, "LOGIN_FAILED", "login failed", null));
                } else if (path[3].equals("logout") && token != null && find("accessTokens", "id", token) != null) {
                    db.getAsJsonArray("accessTokens").remove(find("accessTokens", "id", token));
                    send(ex, 204, null, null);
                } else {
                    reply(ex, 401, error(401, "INVALID_TOKEN", "could not find accessToken", null));
                }
                break;
            case "POST 5 api":
                upload(ex, path[3], null, null, body);
                break;
            case "PUT 4 api":
                JsonObject user = signedIn(token, path[3]);
                if (user != null) {
                    user.addProperty("password", string(json(body).getAsJsonObject(), "password"));
                    reply(ex, 200, shown(user));
                } else {
                    reply(ex, 401, unauthorized());
                }
                break;
            case "POST 6 api":
                for (JsonElement record : json(body).getAsJsonArray()) {
                    JsonObject step = record.getAsJsonObject().deepCopy();
                    step.addProperty("userId", path[3]);
                    step.addProperty("eventId", path[4]);
                    db.getAsJsonArray("steps").add(step);
                }
                reply(ex, 200, object("total", total(path[3], path[4])));
                break;
            case "POST 7 api":
                upload(ex, path[3], path[4], path[5], body);
                break;
            default:
                reply(ex, 404, notFound(ex.getRequestURI().getPath()));
        }
    }

    /** An event as the app reads it: the DJ ids of the data file replaced by the DJs. */
    private static JsonObject event(JsonObject event) {
        JsonObject shown = event.deepCopy();
        JsonArray djs = new JsonArray();
        for (JsonElement id : event.getAsJsonArray("djs"))
            djs.add(find("djs", "id", id.getAsString()));
        shown.remove("djs");
        shown.add("dJs", djs);
        return shown;
    }

    private static void signUp(HttpExchange ex, JsonObject in) throws IOException {
        JsonObject messages = new JsonObject();
        if (find("users", "email", string(in, "email")) != null)
            messages.add("email", array("Email already exists"));
        if (find("users", "username", string(in, "username")) != null)
            messages.add("username", array("User already exists"));
        if (messages.size() > 0) {
            JsonObject details = object("context", "user");
            details.add("messages", messages);
            reply(ex, 422, error(422, null, "The `user` instance is not valid.", details));
            return;
        }
        JsonObject user = object("id", String.valueOf(++next));
        user.addProperty("username", string(in, "username"));
        user.addProperty("email", string(in, "email"));
        user.addProperty("password", string(in, "password"));
        user.addProperty("sequence", db.getAsJsonArray("users").size() + 1);
        db.getAsJsonArray("users").add(user);
        reply(ex, 200, shown(user));
    }

    /**
     * The Facebook, Twitter and Weibo pages: without a name a form asks for the account name;
     * with one, the account's user (made on first sign-in) gets a token, embedded as ||{json}||.
     */
    private static void signIn(HttpExchange ex, String provider, String name) throws IOException {
        String page;
        if (name == null || name.isEmpty()) {
            page = "<p>Sign in with " + provider + "</p><form method=\"get\"><input name=\"name\">"
                    + "<button type=\"submit\">Sign in</button></form>";
        } else {
            JsonObject user = null;
            for (JsonElement e : db.getAsJsonArray("users"))
                if (provider.equals(string(e.getAsJsonObject(), "provider"))
                        && name.equals(string(e.getAsJsonObject(), "displayName")))
                    user = e.getAsJsonObject();
            if (user == null) {
                user = object("id", String.valueOf(++next));
                user.addProperty("provider", provider);
                user.addProperty("displayName", name);
                user.addProperty("sequence", db.getAsJsonArray("users").size() + 1);
                db.getAsJsonArray("users").add(user);
            }
            JsonObject result = object("accessToken", newToken(user).get("id").getAsString());
            result.addProperty("userId", user.get("id").getAsString());
            result.addProperty("displayName", name);
            // Gson escapes <, > and &, so the JSON stays on one line and intact in the page.
            page = "<p>Signed in as " + name.replaceAll("[<>&\"]", "") + "</p><p>||" + GSON.toJson(result) + "||</p>";
        }
        send(ex, 200, "text/html; charset=utf-8",
                ("<html><head><title>Sign in</title></head><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject newToken(JsonObject user) {
        JsonObject token = object("id", UUID.randomUUID().toString().replace("-", ""));
        token.addProperty("ttl", 1209600);
        token.addProperty("created", now());
        token.addProperty("userId", user.get("id").getAsString());
        db.getAsJsonArray("accessTokens").add(token);
        return token;
    }

    /** User userId if the app sent their token (as the raw Authorization value), else null. */
    private static JsonObject signedIn(String token, String userId) {
        JsonObject found = token != null ? find("accessTokens", "id", token) : null;
        return found != null && userId.equals(string(found, "userId")) ? find("users", "id", userId) : null;
    }

    /** A user without the password. */
    private static JsonObject shown(JsonObject user) {
        JsonObject shown = user.deepCopy();
        shown.remove("password");
        return shown;
    }

    /** The highest running total the user sent for the event; 0 if none. */
    private static long total(String userId, String eventId) {
        long total = 0;
        for (JsonElement e : db.getAsJsonArray("steps")) {
            JsonObject step = e.getAsJsonObject();
            if (userId.equals(string(step, "userId")) && eventId.equals(string(step, "eventId")))
                total = Math.max(total, step.get("total").getAsLong());
        }
        return total;
    }

    /** 1 + the number of other users with more steps in the event. */
    private static long rank(String userId, String eventId) {
        long mine = total(userId, eventId);
        Set<String> ahead = new HashSet<>();
        for (JsonElement e : db.getAsJsonArray("steps")) {
            String other = string(e.getAsJsonObject(), "userId");
            if (eventId.equals(string(e.getAsJsonObject(), "eventId")) && total(other, eventId) > mine)
                ahead.add(other);
        }
        return ahead.size() + 1;
    }

    /**
     * Keeps the multipart part "file" for the download URL; with a user and an event it is also
     * listed as that user's event picture.
     */
    private static void upload(HttpExchange ex, String container, String userId, String eventId, byte[] body) throws IOException {
        Part file = parts(ex, body).get("file");
        if (file == null) {
            reply(ex, 400, error(400, "MISSING_FILE", "no part named file", null));
            return;
        }
        String name = (++next) + "_" + file.filename;
        uploads.put(name, file.data);
        if (userId != null) {
            String url = "/api/containers/" + container + "/download/" + name;
            JsonObject picture = object("id", String.valueOf(next));
            picture.addProperty("original", url);
            picture.addProperty("thumbnail", url);
            JsonObject eventPicture = object("id", String.valueOf(next));
            eventPicture.addProperty("eventId", eventId);
            eventPicture.addProperty("userId", userId);
            eventPicture.addProperty("type", "user");
            eventPicture.addProperty("mediatype", "image");
            eventPicture.addProperty("status", "new");
            eventPicture.addProperty("created", now());
            eventPicture.add("picture", picture);
            db.getAsJsonArray("eventPictures").add(eventPicture);
        }
        JsonObject stored = object("container", container);
        stored.addProperty("name", name);
        stored.addProperty("size", file.data.length);
        JsonObject files = new JsonObject();
        files.add("file", array(stored));
        JsonObject result = new JsonObject();
        result.add("files", files);
        reply(ex, 200, object("result", result));
    }

    // ---------- the reverse geocoder ---------- //

    /** The place of the data file nearest to lat/lon. */
    private static void geocode(HttpExchange ex, Map<String, String> query) throws IOException {
        // Nominatim searches map data and honours parameters such as zoom; this instead picks the
        // entry of the data file's places table at the smallest great-circle angle and ignores
        // every other query parameter. A missing lat or lon, or a missing places table, throws,
        // and handle answers 500.
        double lat = Math.toRadians(Double.parseDouble(query.get("lat")));
        double lon = Math.toRadians(Double.parseDouble(query.get("lon")));
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement e : db.getAsJsonArray("places")) {
            JsonObject place = e.getAsJsonObject();
            double plat = Math.toRadians(place.get("lat").getAsDouble());
            double plon = Math.toRadians(place.get("lon").getAsDouble());
            double angle = Math.acos(Math.min(1, Math.sin(lat) * Math.sin(plat)
                    + Math.cos(lat) * Math.cos(plat) * Math.cos(lon - plon)));
            if (angle < best) {
                best = angle;
                nearest = place;
            }
        }
        JsonObject address = object("city", string(nearest, "city"));
        address.addProperty("country", string(nearest, "country"));
        // Nominatim returns the coordinates of the object it found; this echoes the query's lat
        // and lon, and the address holds only city and country.
        JsonObject result = object("lat", query.get("lat"));
        result.addProperty("lon", query.get("lon"));
        result.addProperty("display_name", string(nearest, "city") + ", " + string(nearest, "country"));
        result.add("address", address);
        reply(ex, 200, result);
    }

    // ---------- Path ---------- //

    private static void path(HttpExchange ex, String route, String[] path, Map<String, String> query, byte[] body) throws IOException {
        String joined = String.join("/", path);
        if (route.startsWith("GET") && joined.equals("/oauth2/authenticate")) {
            // The user is taken as signed in: back to the redirect URI (or a page here) with a code.
            JsonObject code = object("code", UUID.randomUUID().toString().replace("-", ""));
            // Any client_id and redirect_uri are accepted, whereas an OAuth 2.0 server checks them
            // against a registered client.
            code.addProperty("clientId", query.get("client_id"));
            db.getAsJsonArray("pathCodes").add(code);
            String back = query.getOrDefault("redirect_uri", "https://partner.path.com/oauth2/authorized");
            // OAuth 2.0 requires a state parameter sent with the request to be returned with the
            // code; this redirect drops it.
            ex.getResponseHeaders().set("Location", back + (back.contains("?") ? "&" : "?") + "code=" + string(code, "code"));
            send(ex, 302, null, null);
        } else if (route.startsWith("GET") && joined.equals("/oauth2/authorized")) {
            send(ex, 200, "text/html; charset=utf-8",
                    "<html><body><p>Signed in to Path.</p></body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (route.startsWith("POST") && joined.equals("/oauth2/access_token")) {
            Map<String, String> in = form(new String(body, StandardCharsets.UTF_8));
            JsonObject code = find("pathCodes", "code", in.get("code"));
            // Unlike an OAuth 2.0 token endpoint, this ignores client_secret, grant_type and
            // redirect_uri and checks only that the code exists and was issued to the same
            // client_id.
            if (code != null && string(code, "clientId") != null && string(code, "clientId").equals(in.get("client_id"))) {
                db.getAsJsonArray("pathCodes").remove(code);
                JsonObject token = object("access_token", UUID.randomUUID().toString().replace("-", ""));
                token.addProperty("clientId", in.get("client_id"));
                db.getAsJsonArray("pathTokens").add(token);
                // The reply carries only access_token, without the token_type that OAuth 2.0
                // requires in a token response.
                reply(ex, 200, object("access_token", string(token, "access_token")));
            } else {
                reply(ex, 400, error(400, "invalid_grant", "unknown code", null));
            }
        } else if (route.startsWith("POST") && joined.equals("/1/moment/photo")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Map<String, Part> parts = parts(ex, body);
            if (auth == null || find("pathTokens", "access_token", auth.replaceFirst("^Bearer ", "")) == null) {
                reply(ex, 401, error(401, "invalid_token", "unknown access token", null));
            } else if (parts.get("image") == null) {
                reply(ex, 400, error(400, "missing_image", "no part named image", null));
            } else {
                JsonObject moment = object("id", String.valueOf(++next));
                moment.addProperty("type", "photo");
                moment.addProperty("image", parts.get("image").filename);
                moment.addProperty("size", parts.get("image").data.length);
                moment.addProperty("data", parts.containsKey("data") ? new String(parts.get("data").data, StandardCharsets.UTF_8) : null);
                moment.addProperty("token", auth.replaceFirst("^Bearer ", ""));
                db.getAsJsonArray("moments").add(moment);
                reply(ex, 200, object("moment", moment));
            }
        } else {
            reply(ex, 404, notFound(joined));
        }
    }

    // ---------- helpers ---------- //

    private static class Part {
        String filename;
        byte[] data;
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, Part> parts(HttpExchange ex, byte[] body) {
        Map<String, Part> parts = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type != null ? type : "");
        if (!m.find())
            return parts;
        String boundary = "--" + m.group(1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf(boundary);
        while (at >= 0 && !text.startsWith("--", at + boundary.length())) {
            int head = text.indexOf("\r\n\r\n", at);
            int end = text.indexOf("\r\n" + boundary, head);
            if (head < 0 || end < 0)
                break;
            String headers = text.substring(at, head);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                Part part = new Part();
                part.filename = filename.find() ? filename.group(1) : null;
                part.data = Arrays.copyOfRange(body, head + 4, end);
                parts.put(name.group(1), part);
            }
            at = end + 2;
        }
        return parts;
    }

    /** The rows of a table that match every filter[where][field]=value of the query. */
    private static JsonArray where(String table, Map<String, String> query) {
        JsonArray rows = new JsonArray();
        if (!db.has(table))
            return rows;
        for (JsonElement e : db.getAsJsonArray(table)) {
            boolean match = true;
            for (Map.Entry<String, String> q : query.entrySet()) {
                Matcher m = Pattern.compile("filter\\[where\\]\\[(\\w+)\\]").matcher(q.getKey());
                if (m.matches()) {
                    // The app filters on user_id and event_id; the rows hold userId and eventId.
                    String field = m.group(1).replace("_id", "Id");
                    match &= q.getValue().equals(string(e.getAsJsonObject(), field));
                }
            }
            if (match)
                rows.add(e);
        }
        return rows;
    }

    private static JsonObject find(String table, String field, String value) {
        for (JsonElement e : db.getAsJsonArray(table))
            if (value != null && value.equalsIgnoreCase(string(e.getAsJsonObject(), field)))
                return e.getAsJsonObject();
        return null;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty())
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return map;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, GSON.toJsonTree(value));
        return o;
    }

    private static JsonArray array(Object value) {
        JsonArray a = new JsonArray();
        a.add(GSON.toJsonTree(value));
        return a;
    }

    private static JsonElement json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** An error body as ErrorResponse reads it: {"error":{...}}. */
    private static JsonObject error(int status, String code, String message, JsonObject details) {
        JsonObject error = object("name", status == 422 ? "ValidationError" : "Error");
        error.addProperty("status", status);
        error.addProperty("statusCode", status);
        error.addProperty("message", message);
        if (code != null)
            error.addProperty("code", code);
        if (details != null)
            error.add("details", details);
        JsonObject o = new JsonObject();
        o.add("error", error);
        return o;
    }

    private static JsonObject notFound(String what) {
        return error(404, "NOT_FOUND", "Unknown " + what, null);
    }

    private static JsonObject unauthorized() {
        return error(401, "AUTHORIZATION_REQUIRED", "Authorization Required", null);
    }

    private static byte[] bytes(JsonElement json) {
        return GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", bytes(json));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
    }
}
