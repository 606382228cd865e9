/*
 * A stand-in for the SDK's tracking server, not the real one: the JDK's own HTTP server on
 * 127.0.0.1, all data in memory, apps, settings and places read from plain files in stubs/.
 * It answers the requests of the SDK's ApiClient under /api.
 *
 * Start (from the project root): java stubs/TrackingServer.java <port> [data folder, default stubs]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class TrackingServer {
    static final int STAY_RADIUS_M = 100;
    static final int STAY_MIN_ROWS = 3;
    static final int PLACE_RADIUS_M = 200;

    static final Properties apps = new Properties();
    static final Properties settings = new Properties();
    static final List<Place> places = new ArrayList<>();
    static final Map<Long, User> users = new HashMap<>();
    static final Map<String, User> usersByAppUid = new HashMap<>();
    static final Map<String, Long> devices = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static long nextUserId = 1, nextDeviceId = 1, nextStayId = 1, nextPlaceId;

    static final class Place {
        long id, ownerId;
        String name, category;
        int latE6, lngE6;
    }

    static final class User {
        long id, joinDate;
        String uid, username, token;
        final List<Map<String, Object>> rows = new ArrayList<>();
        final Map<String, Long> stayIds = new HashMap<>();
        final Map<Long, Long> chosenPlace = new HashMap<>();
        final Set<Long> deletedStays = new HashSet<>();
    }

    static final class Stay {
        long id, startTime, endTime;
        int latE6, lngE6;
        Place place;
    }

    static final class Refused extends Exception {
        final Integer code;

        Refused(String message, Integer code) {
            super(message);
            this.code = code;
        }

        Refused(String message) {
            this(message, null);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs");
        try (Reader in = Files.newBufferedReader(dir.resolve("apps.properties"))) {
            apps.load(in);
        }
        try (Reader in = Files.newBufferedReader(dir.resolve("server.properties"))) {
            settings.load(in);
        }
        for (String line : Files.readAllLines(dir.resolve("places.csv"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",");
            Place p = new Place();
            p.id = Long.parseLong(f[0].trim());
            p.name = f[1].trim();
            p.category = f[2].trim();
            p.latE6 = Integer.parseInt(f[3].trim());
            p.lngE6 = Integer.parseInt(f[4].trim());
            places.add(p);
            nextPlaceId = Math.max(nextPlaceId, p.id + 1);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api/", TrackingServer::handle);
        server.start();
        System.out.println("tracking server stand-in listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        String form = method.equals("GET") ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> reply;
        synchronized (TrackingServer.class) {
            try {
                reply = route(method + " " + path, parseForm(form));
                reply.put("status", "ok");
            } catch (Refused e) {
                reply = new LinkedHashMap<>();
                reply.put("status", "error");
                reply.put("message", e.getMessage());
                if (e.code != null) reply.put("error_code", e.code);
            } catch (Exception e) {
                reply = new LinkedHashMap<>();
                reply.put("status", "error");
                reply.put("message", "bad request: " + e);
            }
        }
        byte[] body = toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> route(String request, Map<String, String> form) throws Exception {
        Matcher m;
        if (request.equals("POST /user/register/")) {
            checkSignature(form);
            return account(newUser(form.get("appId"), UUID.randomUUID().toString()));
        }
        if (request.equals("POST /user/authenticate/")) {
            checkSignature(form);
            User user = usersByAppUid.get(form.get("appId") + "/" + required(form, "uid"));
            if (user == null) {
                return account(newUser(form.get("appId"), form.get("uid")));
            }
            user.token = newToken();
            return account(user);
        }
        if ((m = match("POST /user/(-?\\d+)/config/", request)) != null) {
            User user = caller(form, m.group(1));
            Long deviceId = devices.computeIfAbsent(user.id + "/" + required(form, "Guid"), k -> nextDeviceId++);
            return map("device", map("deviceId", deviceId),
                    "config", map("minDist", Integer.parseInt(settings.getProperty("minDist"))));
        }
        if (request.equals("POST /raw/save/secure/")) {
            User user = caller(form, form.get("userId"));
            List<Object> rows;
            try {
                byte[] zipped = Base64.getMimeDecoder().decode(required(form, "data"));
                byte[] text = new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes();
                rows = (List<Object>) new Json(new String(text, StandardCharsets.UTF_8)).parse();
            } catch (Exception e) {
                throw new Refused("data does not decode: " + e.getMessage(), 2);
            }
            for (Object row : rows) {
                user.rows.add((Map<String, Object>) row);
            }
            return map("saved", rows.size());
        }
        if ((m = match("GET /user/(-?\\d+)/userstays/", request)) != null) {
            long from = Long.parseLong(required(form, "from"));
            List<Object> found = new ArrayList<>();
            for (Stay s : stays(caller(form, m.group(1)))) {
                if (s.endTime >= from) found.add(stayJson(s));
            }
            return map("userstays", found);
        }
        if ((m = match("GET /user/(-?\\d+)/places/search/", request)) != null) {
            User user = caller(form, m.group(1));
            long start = Long.parseLong(required(form, "startTime")), end = Long.parseLong(required(form, "endTime"));
            Map<Place, Integer> visits = new LinkedHashMap<>();
            for (Stay s : stays(user)) {
                if (s.place != null && s.place.category.equals(form.get("cat")) && s.endTime >= start && s.startTime <= end) {
                    visits.merge(s.place, 1, Integer::sum);
                }
            }
            int visitCount = Integer.parseInt(required(form, "visitCount"));
            List<Place> ranked = new ArrayList<>(visits.keySet());
            ranked.removeIf(p -> visits.get(p) < visitCount);
            ranked.sort(Comparator.comparing(visits::get).reversed());
            List<Object> found = new ArrayList<>();
            for (Place p : ranked.subList(0, Math.min(ranked.size(), Integer.parseInt(required(form, "limit"))))) {
                found.add(placeJson(p));
            }
            return map("places", found);
        }
        if ((m = match("GET /user/(-?\\d+)/place/(\\d+)/userstays/", request)) != null) {
            List<Object> found = new ArrayList<>();
            for (Stay s : stays(caller(form, m.group(1)))) {
                if (s.place != null && s.place.id == Long.parseLong(m.group(2))) found.add(stayJson(s));
            }
            return map("userstays", found);
        }
        if ((m = match("GET /user/(-?\\d+)/userstays/search", request)) != null) {
            int lat = Integer.parseInt(required(form, "lat")), lng = Integer.parseInt(required(form, "lon"));
            long start = Long.parseLong(required(form, "startTime")), end = Long.parseLong(required(form, "endTime"));
            int limit = Integer.parseInt(required(form, "limit"));
            List<Object> found = new ArrayList<>();
            for (Stay s : stays(caller(form, m.group(1)))) {
                if (found.size() < limit && s.endTime >= start && s.startTime <= end
                        && distance(lat, lng, s.latE6, s.lngE6) <= Integer.parseInt(required(form, "radius"))) {
                    found.add(stayJson(s));
                }
            }
            return map("userstays", found);
        }
        if ((m = match("GET /userstay/(\\d+)/candidates/", request)) != null) {
            User user = caller(form, form.get("userId"));
            Stay stay = stay(user, m.group(1));
            List<Object> found = new ArrayList<>();
            for (Place p : nearbyPlaces(user, stay.latE6, stay.lngE6)) {
                found.add(placeJson(p));
            }
            return map("candidates", found);
        }
        if ((m = match("POST /userstay/(\\d+)/groundtruth/correct/(\\d+)/", request)) != null) {
            User user = caller(form, form.get("userId"));
            Stay stay = stay(user, m.group(1));
            long placeId = Long.parseLong(m.group(2));
            Place place = places.stream().filter(p -> p.id == placeId && visible(p, user))
                    .findFirst().orElseThrow(() -> new Refused("no such place"));
            user.chosenPlace.put(stay.id, place.id);
            return map("userStay", stayJson(stay(user, m.group(1))));
        }
        if ((m = match("POST /userstay/(\\d+)/createPersonalPOI/", request)) != null) {
            User user = caller(form, form.get("userId"));
            Stay stay = stay(user, m.group(1));
            Place place = new Place();
            place.id = nextPlaceId++;
            place.ownerId = user.id;
            place.name = required(form, "name");
            place.category = required(form, "category");
            place.latE6 = Integer.parseInt(required(form, "lat"));
            place.lngE6 = Integer.parseInt(required(form, "lng"));
            required(form, "address");
            places.add(place);
            user.chosenPlace.put(stay.id, place.id);
            return map("userStay", stayJson(stay(user, m.group(1))));
        }
        if ((m = match("POST /userstay/(\\d+)/", request)) != null) {
            User user = caller(form, form.get("userId"));
            if (!"delete".equals(form.get("method"))) throw new Refused("unsupported method");
            user.deletedStays.add(stay(user, m.group(1)).id);
            return new LinkedHashMap<>();
        }
        throw new Refused("unknown request: " + request);
    }

    static Matcher match(String pattern, String request) {
        Matcher m = Pattern.compile(pattern).matcher(request);
        return m.matches() ? m : null;
    }

    static String required(Map<String, String> form, String name) throws Refused {
        String value = form.get(name);
        if (value == null) throw new Refused("missing parameter: " + name);
        return value;
    }

    static void checkSignature(Map<String, String> form) throws Exception {
        String apiKey = apps.getProperty(required(form, "appId"));
        if (apiKey == null) throw new Refused("unknown app");
        if (!sha256Hex(form.get("appId") + apiKey + required(form, "salt")).equals(form.get("sig"))) {
            throw new Refused("invalid signature");
        }
    }

    /** The user that userId and token name; the path's user id must be the same. */
    static User caller(Map<String, String> form, String pathUserId) throws Refused {
        User user = users.get(Long.parseLong(required(form, "userId")));
        if (user == null || !user.token.equals(form.get("token")) || !String.valueOf(user.id).equals(pathUserId)) {
            throw new Refused("invalid user or token");
        }
        return user;
    }

    static User newUser(String appId, String uid) {
        User user = new User();
        user.id = nextUserId++;
        user.uid = uid;
        user.username = "user" + user.id;
        user.token = newToken();
        user.joinDate = System.currentTimeMillis() / 1000;
        users.put(user.id, user);
        usersByAppUid.put(appId + "/" + uid, user);
        return user;
    }

    static Map<String, Object> account(User user) {
        return map("uid", user.uid, "user", map("username", user.username, "userid", user.id,
                "token", user.token, "joindate", user.joinDate));
    }

    static String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    static String sha256Hex(String text) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Rows in logTime order; a run of at least 3 consecutive rows within 100 m of its first row is
     * a stay. A stay's id is tied to its first row, so it keeps the id as later rows extend it.
     */
    static List<Stay> stays(User user) {
        List<Map<String, Object>> rows = new ArrayList<>(user.rows);
        rows.sort(Comparator.comparingLong(r -> number(r, "logTime")));
        List<Stay> stays = new ArrayList<>();
        int i = 0;
        while (i < rows.size()) {
            Map<String, Object> first = rows.get(i);
            int j = i + 1;
            while (j < rows.size() && distance(latE6(first), lngE6(first), latE6(rows.get(j)), lngE6(rows.get(j))) <= STAY_RADIUS_M) {
                j++;
            }
            if (j - i < STAY_MIN_ROWS) {
                i++;
                continue;
            }
            Stay stay = new Stay();
            stay.id = user.stayIds.computeIfAbsent(number(first, "logTime") + "," + latE6(first) + "," + lngE6(first),
                    k -> nextStayId++);
            stay.startTime = number(first, "logTime");
            stay.endTime = number(rows.get(j - 1), "logTime");
            long lat = 0, lng = 0;
            for (Map<String, Object> row : rows.subList(i, j)) {
                lat += latE6(row);
                lng += lngE6(row);
            }
            stay.latE6 = (int) (lat / (j - i));
            stay.lngE6 = (int) (lng / (j - i));
            Long chosen = user.chosenPlace.get(stay.id);
            if (chosen != null) {
                stay.place = places.stream().filter(p -> p.id == chosen).findFirst().orElse(null);
            } else {
                List<Place> nearby = nearbyPlaces(user, stay.latE6, stay.lngE6);
                stay.place = nearby.isEmpty() ? null : nearby.get(0);
            }
            if (!user.deletedStays.contains(stay.id)) stays.add(stay);
            i = j;
        }
        return stays;
    }

    static Stay stay(User user, String id) throws Refused {
        for (Stay s : stays(user)) {
            if (s.id == Long.parseLong(id)) return s;
        }
        throw new Refused("no such user stay");
    }

    static boolean visible(Place p, User user) {
        return p.ownerId == 0 || p.ownerId == user.id;
    }

    /** The user's places within 200 m, nearest first. */
    static List<Place> nearbyPlaces(User user, int latE6, int lngE6) {
        List<Place> found = new ArrayList<>();
        for (Place p : places) {
            if (visible(p, user) && distance(latE6, lngE6, p.latE6, p.lngE6) <= PLACE_RADIUS_M) found.add(p);
        }
        found.sort(Comparator.comparingDouble(p -> distance(latE6, lngE6, p.latE6, p.lngE6)));
        return found;
    }

    static long number(Map<String, Object> row, String key) {
        return ((Number) row.get(key)).longValue();
    }

    static int latE6(Map<String, Object> row) {
        return (int) number(row, "latE6");
    }

    static int lngE6(Map<String, Object> row) {
        return (int) number(row, "lngE6");
    }

    /** Great-circle distance in meters between two points in degrees x 1e6. */
    static double distance(int lat1E6, int lng1E6, int lat2E6, int lng2E6) {
        double lat1 = Math.toRadians(lat1E6 / 1e6), lat2 = Math.toRadians(lat2E6 / 1e6);
        double dLat = lat2 - lat1, dLng = Math.toRadians((lng2E6 - lng1E6) / 1e6);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static Map<String, Object> placeJson(Place p) {
        return map("id", p.id, "name", p.name, "category", p.category);
    }

    static Map<String, Object> stayJson(Stay s) {
        Map<String, Object> json = map("id", s.id, "startTime", s.startTime, "endTime", s.endTime,
                "centroidLatE6", s.latE6, "centroidLngE6", s.lngE6);
        if (s.place != null) json.put("selectedPlace", placeJson(s.place));
        return json;
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null) return values;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (out.length() > 1) out.append(',');
                out.append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                if (out.length() > 1) out.append(',');
                out.append(toJson(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false and null. */
    static final class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object parse() {
            Object value = value();
            skipSpace();
            if (pos != text.length()) throw error();
            return value;
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) throw error();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                if (peek('}')) return map;
                do {
                    skipSpace();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                if (peek(']')) return list;
                do {
                    list.add(value());
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-.eE0123456789".indexOf(text.charAt(pos)) >= 0) pos++;
            String number = text.substring(start, pos);
            if (number.isEmpty()) throw error();
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
        }

        private String string() {
            if (pos >= text.length() || text.charAt(pos) != '"') throw error();
            StringBuilder out = new StringBuilder();
            pos++;
            while (pos < text.length() && text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                if (c == '\\') {
                    char e = text.charAt(pos++);
                    if (e == 'u') {
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                    } else {
                        out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                    }
                } else {
                    out.append(c);
                }
            }
            if (pos >= text.length()) throw error();
            pos++;
            return out.toString();
        }

        private boolean peek(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw error();
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + pos);
        }
    }
}
