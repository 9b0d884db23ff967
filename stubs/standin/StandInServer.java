/*
 * Stand-in for the servers the app talks to, which can't be reached here: the Flickr REST API
 * (api.flickr.com), its image hosts (farm<N>.staticflickr.com) and the app's own ringtone server
 * (ringtones.example.com). One HTTPS server on 127.0.0.1:443 answers all three, computed from the
 * request and data.json beside this file. The JVM reaches it through
 * -Djdk.net.hosts.file=stubs/standin/hosts and trusts its certificate, which keytool makes at build
 * time, through -Djavax.net.ssl.trustStore (see pom.xml).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static final long LATENCY_MILLIS = 200;
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern IMAGE = Pattern.compile("/(\\w+)/(\\w+)_(\\w+)_([a-z])\\.(\\w+)");
    /** Flickr's size letters and the longest side, in pixels, of each; "o" is the original. */
    private static final String SIZE_LETTERS = "stqmnzcbhk";
    private static final int[] SIZE_SIDES = {75, 100, 150, 240, 320, 640, 800, 1024, 1600, 2048};

    private final JSONArray photos;
    private final JSONObject ringtones;

    private StandInServer(JSONObject data) throws JSONException {
        photos = data.getJSONArray("photos");
        ringtones = data.getJSONObject("ringtones");
    }

    private static HttpsServer server;

    /**
     * Starts the stand-in unless it runs. Robolectric may load this class in more than one class
     * loader: where the port is taken, another one serves.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        final StandInServer standIn = new StandInServer(new JSONObject(new String(
                Files.readAllBytes(new File("stubs/standin/data.json").toPath()), StandardCharsets.UTF_8)));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), PASSWORD), PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Stops the stand-in, as an outage of the servers would. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Answers no faster than a server across a network would. The app's screens send their
        // requests before they register for the results (onCreateView, then onStart), so an answer
        // over a warm local connection could otherwise come before anyone listens.
        try {
            Thread.sleep(LATENCY_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = null;
        String type = "application/json";
        try {
            if (host.equals("api.flickr.com") && path.equals("/services/rest/")) {
                body = rest(query).toString().getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("ringtones.example.com") && path.equals("/ringtones")) {
                body = ringtoneList(query.get("filter")).toString().getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("ringtones.example.com") && path.startsWith("/tones/")) {
                body = tone(path.substring("/tones/".length()));
                type = "audio/wav";
            } else if (host.endsWith(".staticflickr.com")) {
                body = image(host, path);
                type = path.endsWith(".png") ? "image/png" : "image/jpeg";
            }
        } catch (JSONException e) {
            body = null;
        }
        if (body == null) {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private JSONObject photo(String id) throws JSONException {
        for (int i = 0; i < photos.length(); i++) {
            if (photos.getJSONObject(i).getString("id").equals(id)) {
                return photos.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The REST methods the app calls: groups.pools.getPhotos, photos.search and photos.getInfo. A
     * group that no photo is in is unknown, and fails as Flickr fails an unknown group.
     */
    private JSONObject rest(Map<String, String> query) throws JSONException {
        // Ignores api_key, format and nojsoncallback and always answers bare JSON, whereas Flickr
        // rejects a missing or invalid key and, unless nojsoncallback=1, wraps JSON answers in
        // jsonFlickrApi(...).
        String method = query.get("method");
        if ("flickr.photos.getInfo".equals(method)) {
            JSONObject p = photo(query.get("photo_id"));
            if (p == null || (query.containsKey("secret") && !query.get("secret").equals(p.getString("secret")))) {
                return new JSONObject().put("stat", "fail").put("code", 1).put("message", "Photo not found");
            }
            // Gives only these fields; Flickr's getInfo also returns others, such as dates, tags
            // and URLs.
            return new JSONObject().put("stat", "ok").put("photo", listed(p)
                    .put("originalsecret", p.getString("originalsecret"))
                    .put("originalformat", p.getString("originalformat"))
                    .put("owner", new JSONObject().put("nsid", p.getString("owner")).put("username", p.getString("ownername")))
                    .put("title", new JSONObject().put("_content", p.getString("title")))
                    .put("description", new JSONObject().put("_content", p.getString("description"))));
        }
        if (!"flickr.groups.pools.getPhotos".equals(method) && !"flickr.photos.search".equals(method)) {
            return new JSONObject().put("stat", "fail").put("code", 112).put("message", "Method \"" + method + "\" not found");
        }
        // Every match comes back as page 1, whatever page or per_page ask for, and with no pages
        // or perpage fields; Flickr splits results into pages and reports both.
        JSONArray found = new JSONArray();
        for (int i = 0; i < photos.length(); i++) {
            JSONObject p = photos.getJSONObject(i);
            if (method.equals("flickr.groups.pools.getPhotos") ? p.getString("group").equals(query.get("group_id"))
                    : matches(p, query.get("tags"), query.get("text"))) {
                found.put(listed(p).put("title", p.getString("title")));
            }
        }
        if (method.equals("flickr.groups.pools.getPhotos") && found.length() == 0) {
            return new JSONObject().put("stat", "fail").put("code", 1).put("message", "Group not found");
        }
        return new JSONObject().put("stat", "ok")
                .put("photos", new JSONObject().put("page", 1).put("total", found.length()).put("photo", found));
    }

    /** The fields a photo has in every answer. */
    private static JSONObject listed(JSONObject p) throws JSONException {
        return new JSONObject().put("id", p.getString("id")).put("owner", p.getString("owner"))
                .put("ownername", p.getString("ownername")).put("secret", p.getString("secret"))
                .put("server", p.getString("server")).put("farm", p.getInt("farm"));
    }

    /**
     * tags: any of the comma-separated tags is one of the photo's. text: every word stands in its
     * title, description or tags. Case is ignored.
     */
    private static boolean matches(JSONObject p, String tags, String text) throws JSONException {
        if (tags != null) {
            String photoTags = " " + p.getString("tags").toLowerCase() + " ";
            for (String tag : tags.toLowerCase().split(",")) {
                if (!tag.trim().isEmpty() && photoTags.contains(" " + tag.trim() + " ")) {
                    return true;
                }
            }
            return false;
        }
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        String all = (p.getString("title") + " " + p.getString("description") + " " + p.getString("tags")).toLowerCase();
        for (String word : text.toLowerCase().trim().split("\\s+")) {
            if (!all.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** A solid picture in the photo's colour, at the photo's size or the size the letter names. */
    private byte[] image(String host, String path) throws JSONException, IOException {
        Matcher m = IMAGE.matcher(path);
        JSONObject p = m.matches() ? photo(m.group(2)) : null;
        if (p == null || !host.equals("farm" + p.getInt("farm") + ".staticflickr.com") || !m.group(1).equals(p.getString("server"))) {
            return null;
        }
        boolean original = m.group(4).equals("o");
        String format = original ? p.getString("originalformat") : "jpg";
        int side = SIZE_LETTERS.indexOf(m.group(4));
        if (!m.group(3).equals(p.getString(original ? "originalsecret" : "secret")) || !m.group(5).equals(format)
                || (!original && side < 0)) {
            return null;
        }
        int width = p.getInt("width"), height = p.getInt("height");
        if (!original) {
            int longest = Math.max(width, height);
            // The square sizes s and q are scaled here like the rest, so a 400×200 photo at s
            // gives 75×37 (200*75/400 rounds down), while Flickr crops them to 75×75 and 150×150.
            width = width * SIZE_SIDES[side] / longest;
            height = height * SIZE_SIDES[side] / longest;
        }
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        graphics.setColor(Color.decode(p.getString("color")));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, format.equals("jpg") ? "jpeg" : format, out);
        return out.toByteArray();
    }

    private JSONObject ringtoneList(String filter) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray tones = filter == null ? null : ringtones.optJSONArray(filter);
        for (int i = 0; tones != null && i < tones.length(); i++) {
            list.put(new JSONObject().put("title", tones.getJSONObject(i).getString("title"))
                    .put("url", "https://ringtones.example.com/tones/" + tones.getJSONObject(i).getString("file") + ".wav"));
        }
        return new JSONObject().put("ringtones", list);
    }

    /** One second of a sine tone at the ringtone's pitch, as 8 kHz 16-bit mono WAV. */
    private byte[] tone(String fileName) throws JSONException {
        JSONArray filters = ringtones.names();
        for (int f = 0; f < filters.length(); f++) {
            JSONArray tones = ringtones.getJSONArray(filters.getString(f));
            for (int i = 0; i < tones.length(); i++) {
                if (fileName.equals(tones.getJSONObject(i).getString("file") + ".wav")) {
                    int rate = 8000, hz = tones.getJSONObject(i).getInt("hz");
                    ByteBuffer wav = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN);
                    wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + rate * 2)
                            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                            .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(rate * 2);
                    for (int s = 0; s < rate; s++) {
                        wav.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * s / rate)));
                    }
                    return wav.array();
                }
            }
        }
        return null;
    }
}
