/*
 * Stand-in for the app's backend, the "manager" server that Config's BASE_URL names (it can't be
 * had here). A small HTTP server on 127.0.0.1 at BASE_URL's port, with its data in stubs/data/:
 * sign-in and sessions, channels with categories, guide and streams, images, the self-update, the
 * VOD catalogue with a billing stand-in that answers unpaid, and the user-administration API.
 * Tests and the start command (AppStart) start it in-process; a test's own calls set its state.
 */
package manager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class ManagerServer {
    private static final String DATA = "stubs/data/";
    private static ManagerServer instance;

    private static final Gson GSON = new Gson();
    private final String baseUrl;
    private final MockWebServer http = new MockWebServer();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> purchaseEmails = Collections.synchronizedList(new ArrayList<>());

    private JsonObject users;
    private JsonObject channels;
    private JsonObject vod;
    private JsonObject update;
    private final Map<String, Session> sessionsByRtoken = new LinkedHashMap<>();
    private final Map<String, Session> sessionsByToken = new LinkedHashMap<>();
    private final Set<String> bought = new HashSet<>();
    private String updateXml;
    private boolean renewalsFail;
    private final Map<String, Long> delays = new LinkedHashMap<>();
    private int nextUserId;

    private static final class Session {
        final JsonObject account;
        final String rtoken = UUID.randomUUID().toString();
        final Map<String, Long> tokens = new LinkedHashMap<>();

        Session(JsonObject account) {
            this.account = account;
        }
    }

    /** Starts the stand-in once per class loader at BASE_URL's port, or returns the running one. */
    public static synchronized ManagerServer start() throws IOException {
        if (instance == null) {
            instance = new ManagerServer();
        }
        instance.reset();
        return instance;
    }

    /** Shuts the stand-in down, as a server that is out; start() brings up a new one. */
    public static synchronized void stop() throws IOException {
        if (instance != null) {
            instance.http.shutdown();
            instance = null;
        }
    }

    private ManagerServer() throws IOException {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/config.properties")) {
            config.load(in);
        }
        baseUrl = config.getProperty("BASE_URL").trim();
        URI uri = URI.create(baseUrl);
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        http.start(InetAddress.getByName(uri.getHost()), uri.getPort());
    }

    /** Reloads the data files and forgets sessions, purchases and recorded requests. */
    public synchronized void reset() throws IOException {
        users = read("users.json");
        channels = read("channels.json");
        vod = read("vod.json");
        update = read("update.json");
        sessionsByRtoken.clear();
        sessionsByToken.clear();
        bought.clear();
        requests.clear();
        purchaseEmails.clear();
        updateXml = null;
        renewalsFail = false;
        delays.clear();
        nextUserId = 0;
        for (JsonElement u : users.getAsJsonArray("tribeUsers")) {
            nextUserId = Math.max(nextUserId, u.getAsJsonObject().get("id").getAsInt());
        }
    }

    private JsonObject read(String file) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(DATA + file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    // ---- a test's own calls ------------------------------------------------------------------

    public String baseUrl() {
        return baseUrl;
    }

    /** Every request seen, as "METHOD /path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public List<Map<String, String>> purchaseEmails() {
        synchronized (purchaseEmails) {
            return new ArrayList<>(purchaseEmails);
        }
    }

    public synchronized void setUpdateVersion(int version) {
        update.addProperty("version", version);
    }

    /** Serves this text as the update XML instead of the generated one. */
    public synchronized void setUpdateXml(String xml) {
        updateXml = xml;
    }

    public synchronized void markBought(String email, String vodName) {
        bought.add(email + "/" + vodName);
    }

    /** While on, renewals fail as an overloaded server does: 503 with a plain-text body. */
    public synchronized void failRenewals(boolean fail) {
        renewalsFail = fail;
    }

    /** Answers the requests whose path ends with pathEnd millis later, as a slow server does. */
    public synchronized void delay(String pathEnd, long millis) {
        delays.put(pathEnd, millis);
    }

    public synchronized void setLifetime(String username, int seconds) {
        account(username).addProperty("lifetime", seconds);
    }

    public synchronized void clearTribeUsers() {
        users.add("tribeUsers", new JsonArray());
    }

    public byte[] apkBytes(int version) {
        byte[] bytes = new byte[64 * 1024];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31 + version);
        }
        return bytes;
    }

    public static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply detail(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", message);
        return json(code, o);
    }

    private static Reply text(String type, String body) {
        return new Reply(200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private MockResponse handle(RecordedRequest request) {
        String method = request.getMethod();
        String target = request.getPath();
        int mark = target.indexOf('?');
        // Channels.cacheLogoChannels joins BASE_URL + "/" + a path that starts with "/".
        String path = (mark < 0 ? target : target.substring(0, mark)).replaceAll("/{2,}", "/");
        String rawQuery = mark < 0 ? null : target.substring(mark + 1);
        requests.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
        Reply reply;
        long delay = 0;
        try {
            synchronized (this) {
                reply = route(method, path, parseQuery(rawQuery), request.getBody().readByteArray(),
                        request.getHeader("Authorization"));
                for (Map.Entry<String, Long> d : delays.entrySet()) if (path.endsWith(d.getKey())) delay = d.getValue();
            }
        } catch (Exception e) {
            reply = detail(500, String.valueOf(e));
        }
        return new MockResponse().setResponseCode(reply.code).setHeader("Content-Type", reply.type)
                .setBody(new Buffer().write(reply.body)).setHeadersDelay(delay, TimeUnit.MILLISECONDS);
    }

    private Reply route(String method, String path, Map<String, String> q, byte[] body, String auth) {
        Matcher m;
        JsonObject in = body.length > 0 && method.matches("POST|PUT")
                ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : null;
        if (method.equals("POST") && path.equals("/auth/login")) return login(in);
        if (method.equals("POST") && path.equals("/auth/renew")) return renew(in);
        if (method.equals("POST") && path.equals("/auth/logout")) return logout(in);
        if (method.equals("GET") && path.equals("/channels")) return channelList(q.get("t"));
        if (method.equals("GET") && (m = match("/channels/(\\d+)", path)) != null) {
            return channel(q.get("t"), Integer.parseInt(m.group(1)));
        }
        if (method.equals("GET") && path.equals("/categories")) return categories(q.get("t"));
        if (method.equals("GET") && (m = match("/guide/(\\d+)", path)) != null) {
            return guide(q, Integer.parseInt(m.group(1)));
        }
        if (method.equals("GET") && (m = match("/live/(\\d+)/index\\.m3u8", path)) != null) {
            return live(q.get("t")) ? text("application/vnd.apple.mpegurl", playlist()) : detail(403, "Token inválido");
        }
        if (method.equals("GET") && match("/media/v/[^/]+/a/playlist\\.m3u8", path) != null) {
            return mayWatch(owner(q.get("t")), q.get("vod"))
                    ? text("application/vnd.apple.mpegurl", playlist()) : detail(403, "Token inválido");
        }
        if (method.equals("GET") && match("/(logos|posters|images|logo)/.+", path) != null) {
            return new Reply(200, "image/png", png(path));
        }
        if (method.equals("GET") && path.equals("/apks/update-stb.xml")) return updateXml();
        if (method.equals("GET") && (m = match("/apks/app-stb-v(\\d+)\\.apk", path)) != null) {
            return new Reply(200, "application/vnd.android.package-archive", apkBytes(Integer.parseInt(m.group(1))));
        }
        if (method.equals("GET") && (m = match("/vod/categories/([^/]+)/1", path)) != null) {
            return vodCategories(q.get("t"), decode(m.group(1)));
        }
        if (method.equals("GET") && (m = match("/app/metadata/([^/]+)/1/([^/]+)", path)) != null) {
            return metadata(q.get("t"), decode(m.group(2)));
        }
        if (method.equals("POST") && path.equals("/email/purchase")) {
            purchaseEmails.add(q);
            return new Reply(200, "application/json", new byte[0]);
        }
        if (method.equals("GET") && (m = match("/accounts/tvod/([^/]+)/([^/]+)", path)) != null) {
            String key = decode(m.group(1)) + "/" + decode(m.group(2));
            if (title(decode(m.group(2))) == null) return detail(404, "Título não encontrado");
            return bought.contains(key) ? json(200, new JsonObject()) : detail(402, "Título não comprado");
        }
        if ((m = match("/api/nvr-(edge|origin)/v1/tribes/users/?(\\d*)", path)) != null) {
            return tribeUsers(method, m.group(1), m.group(2), in, auth);
        }
        return detail(404, "Not found");
    }

    // ---- sign-in -----------------------------------------------------------------------------

    private JsonObject account(String username) {
        for (JsonElement a : users.getAsJsonArray("accounts")) {
            if (a.getAsJsonObject().get("username").getAsString().equals(username)) {
                return a.getAsJsonObject();
            }
        }
        return null;
    }

    private Reply login(JsonObject in) {
        JsonObject account = account(in.get("username").getAsString());
        if (account == null || !account.get("password").getAsString().equals(in.get("password").getAsString())) {
            return detail(401, "Credenciais inválidas");
        }
        if (account.get("blocked").getAsBoolean()) return detail(403, "Usuário bloqueado");
        long open = sessionsByRtoken.values().stream().filter(s -> s.account == account).count();
        if (open >= account.get("maxSessions").getAsInt()) return detail(429, "Limite de sessões");
        Session session = new Session(account);
        sessionsByRtoken.put(session.rtoken, session);
        JsonObject out = new JsonObject();
        out.addProperty("token", newToken(session));
        out.addProperty("rtoken", session.rtoken);
        out.addProperty("name", account.get("name").getAsString());
        out.addProperty("email", account.get("email").getAsString());
        return json(200, out);
    }

    private String newToken(Session session) {
        String token = UUID.randomUUID().toString();
        session.tokens.put(token, System.currentTimeMillis() + session.account.get("lifetime").getAsLong() * 1000);
        sessionsByToken.put(token, session);
        return token;
    }

    private Reply renew(JsonObject in) {
        if (renewalsFail) return new Reply(503, "text/plain", "Service Unavailable".getBytes(StandardCharsets.UTF_8));
        Session session = in == null || !in.has("rtoken") ? null : sessionsByRtoken.get(in.get("rtoken").getAsString());
        if (session == null) return detail(401, "Sessão inválida");
        JsonObject a = session.account;
        long lifetime = a.get("lifetime").getAsLong();
        JsonObject out = new JsonObject();
        out.addProperty("token", newToken(session));
        out.addProperty("expire", System.currentTimeMillis() / 1000 + lifetime);
        out.addProperty("lifetime", lifetime);
        out.addProperty("economic", a.get("economic").getAsBoolean());
        out.addProperty("parental", a.get("parental").getAsString());
        out.addProperty("parpass", sha1(a.get("pin").getAsString()));
        out.addProperty("rating", a.get("rating").getAsInt());
        out.addProperty("svod", true);
        out.addProperty("validated_email", true);
        return json(200, out);
    }

    private Reply logout(JsonObject in) {
        Session session = sessionsByRtoken.get(in.get("rtoken").getAsString());
        if (session == null || !session.tokens.containsKey(in.get("token").getAsString())) {
            return detail(401, "Sessão inválida");
        }
        sessionsByRtoken.remove(session.rtoken);
        for (String token : session.tokens.keySet()) {
            sessionsByToken.remove(token);
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", session.account.get("username").getAsString().hashCode() & 0xffff);
        return json(200, out);
    }

    /** The account of a live token, or null. */
    private JsonObject owner(String token) {
        Session session = token == null ? null : sessionsByToken.get(token);
        if (session == null || session.tokens.get(token) < System.currentTimeMillis()) return null;
        return session.account;
    }

    private boolean live(String token) {
        return owner(token) != null;
    }

    // ---- channels ----------------------------------------------------------------------------

    private List<JsonObject> channelsOf(JsonObject account) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : account.getAsJsonArray("channels")) {
            for (JsonElement c : channels.getAsJsonArray("channels")) {
                if (c.getAsJsonObject().get("id").getAsInt() == id.getAsInt()) list.add(channelData(c.getAsJsonObject()));
            }
        }
        return list;
    }

    private JsonObject channelData(JsonObject c) {
        int id = c.get("id").getAsInt();
        String slug = c.get("slug").getAsString();
        JsonObject d = new JsonObject();
        d.addProperty("aonly", c.get("aonly").getAsBoolean());
        d.add("categories", c.get("categories"));
        d.addProperty("dash", "");
        d.addProperty("desc", c.get("name").getAsString());
        d.addProperty("guide", "/guide/" + id);
        d.addProperty("health", 100);
        d.addProperty("hls", "/live/" + id + "/index.m3u8?ch=" + slug);
        d.addProperty("id", id);
        d.addProperty("live", true);
        d.addProperty("logo", "/logos/" + slug);
        d.addProperty("name", c.get("name").getAsString());
        d.addProperty("number", c.get("number").getAsInt());
        d.addProperty("poster", "/posters/" + slug);
        d.addProperty("rating", c.get("rating").getAsInt());
        d.addProperty("startTime", "");
        d.addProperty("status", "online");
        d.addProperty("switchingSensibility", 0);
        d.addProperty("uid", slug);
        return d;
    }

    private Reply channelList(String token) {
        JsonObject account = owner(token);
        if (account == null) return detail(400, "Token inválido ou expirado");
        // an account whose channel list was never set gets a null list
        return json(200, account.get("channels").isJsonNull() ? null : channelsOf(account));
    }

    private Reply channel(String token, int id) {
        JsonObject account = owner(token);
        if (account == null) return detail(400, "Token inválido ou expirado");
        for (JsonObject c : channelsOf(account)) {
            if (c.get("id").getAsInt() == id) return json(200, c);
        }
        return detail(422, "Canal não encontrado");
    }

    private Reply categories(String token) {
        if (!live(token)) return detail(400, "Token inválido ou expirado");
        return text("application/json", GSON.toJson(channels.get("categories")) + "\n");
    }

    /**
     * Programmes follow each other in slots of slotMinutes from midnight UTC, cycling through the
     * channel's titles. "now" gives the one before, the one on air and the next two; start/stop (epoch seconds)
     * give every programme overlapping that window.
     */
    private Reply guide(Map<String, String> q, int id) {
        if (!live(q.get("t"))) return detail(400, "Token inválido ou expirado");
        JsonObject c = null;
        for (JsonElement e : channels.getAsJsonArray("channels")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) c = e.getAsJsonObject();
        }
        if (c == null) return detail(422, "Canal não encontrado");
        long slot = channels.get("slotMinutes").getAsLong() * 60;
        long now = System.currentTimeMillis() / 1000;
        // "now" also lists the programme that has just ended, as a guide around the current time.
        long from = q.containsKey("start") ? Long.parseLong(q.get("start")) : now - slot;
        long to = q.containsKey("stop") ? Long.parseLong(q.get("stop")) : now + 2 * slot;
        JsonArray titles = c.getAsJsonArray("programs");
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonArray out = new JsonArray();
        for (long start = from - Math.floorMod(from, slot); start <= to; start += slot) {
            JsonObject p = new JsonObject();
            p.addProperty("start", utc.format(new Date(start * 1000)));
            p.addProperty("stop", utc.format(new Date((start + slot) * 1000)));
            p.addProperty("title", titles.get((int) Math.floorMod(start / slot, (long) titles.size())).getAsString());
            out.add(p);
        }
        return text("application/json", GSON.toJson(out) + "\n");
    }

    private static String playlist() {
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n";
    }

    // ---- update ------------------------------------------------------------------------------

    private Reply updateXml() {
        if (updateXml != null) return text("application/xml", updateXml);
        int version = update.get("version").getAsInt();
        return text("application/xml", "<update><version>" + version + "</version><url>" + baseUrl
                + "/apks/app-stb-v" + version + ".apk</url></update>");
    }

    // ---- VOD ---------------------------------------------------------------------------------

    private JsonObject title(String name) {
        return name == null ? null : vod.getAsJsonObject("titles").getAsJsonObject(name);
    }

    /**
     * A title, or an episode as the title of its series, is served to a valid token when it is
     * free, and when it is for sale only to the account that bought it.
     */
    private boolean mayWatch(JsonObject account, String name) {
        String titleName = title(name) == null ? null : name;
        for (Map.Entry<String, JsonElement> e : vod.getAsJsonObject("titles").entrySet()) {
            JsonObject seasons = e.getValue().getAsJsonObject().getAsJsonObject("seasons");
            if (seasons != null) for (Map.Entry<String, JsonElement> season : seasons.entrySet()) {
                if (season.getValue().getAsJsonArray().contains(new JsonPrimitive(name))) titleName = e.getKey();
            }
        }
        if (account == null || titleName == null) return false;
        return !title(titleName).get("selling").getAsBoolean()
                || bought.contains(account.get("email").getAsString() + "/" + titleName);
    }

    private Reply vodCategories(String token, String email) {
        JsonObject account = owner(token);
        if (account == null || !account.get("email").getAsString().equals(email)) return detail(401, "Token inválido");
        JsonArray out = new JsonArray();
        for (JsonElement e : vod.getAsJsonArray("categories")) {
            JsonObject category = e.getAsJsonObject();
            JsonArray vods = new JsonArray();
            for (JsonElement n : category.getAsJsonArray("vods")) {
                JsonObject t = title(n.getAsString());
                JsonObject v = new JsonObject();
                v.addProperty("name", n.getAsString());
                v.addProperty("portugueseTitle", t.get("portugueseTitle").getAsString());
                JsonElement watched = vod.getAsJsonObject("watched").get(n.getAsString());
                v.addProperty("time", watched == null ? "0" : watched.getAsString());
                v.addProperty("videoDuration", t.get("video_duration").getAsString());
                vods.add(v);
            }
            JsonObject c = new JsonObject();
            c.addProperty("theme", category.get("theme").getAsString());
            c.addProperty("title", category.get("title").getAsString());
            c.add("vods", vods);
            out.add(c);
        }
        return json(200, out);
    }

    private Reply metadata(String token, String name) {
        if (!live(token)) return detail(401, "Token inválido");
        JsonObject t = title(name);
        if (t == null) return detail(404, "Título não encontrado");
        JsonObject info = fullInfo(name, t, t.get("portugueseTitle").getAsString(), null);
        if (t.has("seasons")) {
            JsonObject seasons = new JsonObject();
            int episode = 0;
            for (Map.Entry<String, JsonElement> s : t.getAsJsonObject("seasons").entrySet()) {
                JsonObject episodes = new JsonObject();
                for (JsonElement ep : s.getValue().getAsJsonArray()) {
                    episodes.add(ep.getAsString(), fullInfo(ep.getAsString(), t,
                            t.get("portugueseTitle").getAsString(), "Episódio " + (++episode)));
                }
                seasons.add(s.getKey(), episodes);
            }
            info.add("seasons", seasons);
            info.addProperty("ageRating", t.get("ageRating").getAsString());
            info.addProperty("year", t.get("year").getAsString());
            info.addProperty("synopsisSummary", t.get("synopsisSummary").getAsString());
        }
        return json(200, info);
    }

    private static JsonObject fullInfo(String name, JsonObject t, String title, String episode) {
        JsonObject meta = new JsonObject();
        meta.addProperty("ageRating", t.get("ageRating").getAsString());
        meta.addProperty("portugueseTitle", title);
        meta.addProperty("portugueseTitleEpisode", episode == null ? "" : episode);
        meta.addProperty("synopsis", t.get("synopsisSummary").getAsString());
        meta.addProperty("synopsisSummary", t.get("synopsisSummary").getAsString());
        meta.addProperty("year", t.get("year").getAsString());
        JsonArray genres = new JsonArray();
        for (JsonElement g : t.getAsJsonArray("genres")) {
            JsonObject genre = new JsonObject();
            genre.add("name", g);
            genres.add(genre);
        }
        meta.add("genres", genres);
        JsonObject info = new JsonObject();
        info.addProperty("name", name);
        info.addProperty("portugueseTitle", title);
        info.addProperty("commercial_charge", t.get("commercial_charge").getAsString());
        info.addProperty("selling", t.get("selling").getAsBoolean());
        info.addProperty("video_duration", t.get("video_duration").getAsString());
        info.add("metadata", meta);
        return info;
    }

    // ---- user administration -----------------------------------------------------------------

    private Reply tribeUsers(String method, String api, String id, JsonObject in, String auth) {
        if (auth == null || !auth.startsWith("Bearer ") || !live(auth.substring(7))) {
            return detail(401, "Não autorizado");
        }
        JsonArray list = users.getAsJsonArray("tribeUsers");
        if (api.equals("edge") && method.equals("GET") && id.isEmpty()) {
            JsonArray out = new JsonArray();
            for (JsonElement u : list) {
                JsonObject copy = u.getAsJsonObject().deepCopy();
                copy.remove("password");
                out.add(copy);
            }
            return json(200, out);
        }
        if (api.equals("origin") && method.equals("POST") && id.isEmpty()) {
            JsonObject user = in.deepCopy();
            user.addProperty("id", ++nextUserId);
            list.add(user);
            return json(201, summary(user));
        }
        if (api.equals("origin") && method.equals("PUT") && !id.isEmpty()) {
            for (JsonElement u : list) {
                JsonObject user = u.getAsJsonObject();
                if (user.get("id").getAsInt() == Integer.parseInt(id)) {
                    for (Map.Entry<String, JsonElement> field : in.entrySet()) {
                        user.add(field.getKey(), field.getValue());
                    }
                    return json(200, summary(user));
                }
            }
            return detail(404, "Usuário não encontrado");
        }
        return detail(405, "Método não permitido");
    }

    private static JsonObject summary(JsonObject user) {
        JsonObject out = new JsonObject();
        for (String key : new String[] {"email", "id", "is_active", "is_adminuser", "username"}) {
            out.add(key, user.get(key));
        }
        return out;
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    /** A small plain PNG (64x32) in one colour taken from the path, so images tell apart. */
    static byte[] png(String path) {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(path.hashCode() & 0x7f7f7f | 0x404040));
        g.fillRect(0, 0, 64, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
