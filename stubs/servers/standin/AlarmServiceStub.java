// Stand-in for the alarm service: the site's REST API on https://m.alarm-service.example/ and the
// switch icon files on https://m.server.example//, one HTTPS server on 127.0.0.1:443. It answers
// from stubs/alarm-service.json and from the state that the calls change. stubs/hosts and
// stubs/stub.p12 (surefire's argLine) point the names here. It also starts the socket.io stand-in.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AlarmServiceStub {

    private static final Pattern PGM_STATUS = Pattern.compile("/system/view/(\\d+)/pgm/status");
    private static final Pattern ICON_FILE = Pattern.compile("/+img/switch-icons/(\\d+)-(on|off)\\.png");

    private static JsonObject data;

    /** While true the service is unreachable: each connection is closed with no answer. */
    public static volatile boolean down;

    /** While true the icon files are not found (404). */
    public static volatile boolean iconsMissing;

    /** What set-id and notifications/update-token were sent last, by query name. */
    public static volatile Map<String, List<String>> lastSetId;
    public static volatile Map<String, List<String>> lastTokenUpdate;

    /** Starts the servers once per JVM. */
    public static synchronized void start() throws Exception {
        if (data != null) {
            return;
        }
        data = JsonParser.parseReader(new FileReader("stubs/alarm-service.json")).getAsJsonObject();
        String keyStore = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();

        // The servers use the JDK's own TLS, which cannot start while Robolectric's Conscrypt is
        // the first security provider: it is set up with Conscrypt put aside for a moment.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keyStore), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);
        ssl.createSSLEngine();
        if (conscrypt != null) {
            Security.insertProviderAt(conscrypt, 1);
        }

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", AlarmServiceStub::handle);
        server.start();
        SocketStub.start(keyStore, new String(password));
    }

    /** A copy of the switch with this switch_id as the service holds it now, or null. */
    public static synchronized JsonObject findSwitch(int switchId) {
        for (JsonElement element : data.getAsJsonArray("switches")) {
            if (element.getAsJsonObject().get("switch_id").getAsInt() == switchId) {
                return element.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
            Matcher pgmStatus = PGM_STATUS.matcher(path);
            // The icon paths start with "//", which a URI reads as a host: match the request's text.
            Matcher iconFile = ICON_FILE.matcher(exchange.getRequestURI().toString());
            if (iconFile.matches() && iconsMissing) {
                send(exchange, 404, failure());
            } else if (iconFile.matches()) {
                sendIcon(exchange, iconFile.group(2).equals("on"));
            } else if (pgmStatus.matches() && exchange.getRequestMethod().equals("POST")) {
                send(exchange, 200, setPgmStatus(Integer.parseInt(pgmStatus.group(1)), first(query, "id"), first(query, "state")));
            } else if (path.equals("/api/get-switch-status")) {
                JsonObject sw = findSwitch(first(query, "item_id"));
                send(exchange, sw == null ? 404 : 200, sw == null ? failure() : switchStatus(sw));
            } else if (path.equals("/api/get-switch-list")) {
                send(exchange, 200, switchList(exchange.getRequestHeaders().getFirst("Cookie")));
            } else if (path.equals("/api/get-switch-icons")) {
                send(exchange, 200, switchIcons(query.get("numbers[]")));
            } else if (path.equals("/api/sync-shortcuts")) {
                send(exchange, 200, syncShortcuts(query.get("shortcuts[]")));
            } else if (path.equals("/api/set-id")) {
                lastSetId = query;
                send(exchange, 200, success());
            } else if (path.equals("/api/notifications/update-token")) {
                lastTokenUpdate = query;
                send(exchange, 200, success());
            } else if (path.equals("/api/get-translation")) {
                send(exchange, 200, translations(query.get("key[]")));
            } else {
                send(exchange, 404, failure());
            }
        } catch (RuntimeException e) {
            send(exchange, 400, failure());
        }
    }

    private static JsonObject switchStatus(JsonObject sw) {
        JsonObject result = success();
        result.addProperty("on", sw.get("on").getAsInt() == 1);
        result.addProperty("enabled", sw.get("enabled").getAsInt() == 1);
        result.addProperty("name", sw.get("item_name").getAsString());
        result.addProperty("icon", sw.get("icon_number").getAsString());
        result.add("pgm_id", sw.get("pgm_id"));
        result.add("system_id", sw.get("system_id"));
        return result;
    }

    private static JsonObject switchList(String cookie) {
        JsonObject result = new JsonObject();
        // Like the site, a session is any cookie that does not say notAuthenticated.
        boolean loggedIn = cookie != null && !cookie.contains("notAuthenticated");
        result.addProperty("success", loggedIn);
        result.addProperty("isLoggedIn", loggedIn);
        if (loggedIn) {
            JsonArray switches = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("switches")) {
                JsonObject sw = element.getAsJsonObject();
                JsonObject item = new JsonObject();
                for (String key : new String[] {"switch_id", "icon_number", "system_name", "item_name", "pgm_id"}) {
                    item.add(key, sw.get(key));
                }
                item.add("is_on", sw.get("on"));
                switches.add(item);
            }
            result.addProperty("switches", switches.toString());
        }
        return result;
    }

    private static JsonObject setPgmStatus(int systemId, int pgmId, int state) throws IOException {
        for (JsonElement element : data.getAsJsonArray("switches")) {
            JsonObject sw = element.getAsJsonObject();
            if (sw.get("system_id").getAsInt() == systemId && sw.get("pgm_id").getAsInt() == pgmId) {
                sw.addProperty("on", state == 1 ? 1 : 0);
                JsonObject pgm = new JsonObject();
                for (String key : new String[] {"pgm_id", "on", "icon_number", "enabled"}) {
                    pgm.add(key, sw.get(key));
                }
                JsonObject result = success();
                result.add("pgm", pgm);
                SocketStub.send("system-status-reload:" + systemId, pgm.toString());
                return result;
            }
        }
        JsonObject result = failure();
        result.add("errors", new Gson().toJsonTree(new String[][] {{"PGM " + pgmId + " of system " + systemId + " not found"}}));
        return result;
    }

    private static JsonObject switchIcons(List<String> have) {
        JsonObject icons = new JsonObject();
        JsonArray numbers = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("switches")) {
            String number = element.getAsJsonObject().get("icon_number").getAsString();
            if ((have == null || !have.contains(number)) && !icons.has(number)) {
                JsonObject files = new JsonObject();
                files.addProperty("0", "img/switch-icons/" + number + "-off.svg");
                files.addProperty("1", "img/switch-icons/" + number + "-on.svg");
                icons.add(number, files);
                numbers.add(Integer.parseInt(number));
            }
        }
        JsonObject result = success();
        // An empty set of icons is written as the site writes it, "[]".
        result.addProperty("icons", numbers.size() == 0 ? "[]" : icons.toString());
        result.add("numbers", numbers);
        return result;
    }

    private static JsonObject syncShortcuts(List<String> shortcuts) {
        JsonArray deletable = new JsonArray();
        for (String id : shortcuts == null ? new ArrayList<String>() : shortcuts) {
            String item = id.split("\\|")[0];
            if (!item.matches("\\d+") || findSwitch(Integer.parseInt(item)) == null) {
                deletable.add(id);
            }
        }
        JsonObject result = success();
        result.add("deletable", deletable);
        return result;
    }

    private static JsonObject translations(List<String> keys) {
        JsonObject known = data.getAsJsonObject("translations");
        JsonObject texts = new JsonObject();
        for (String key : keys == null ? new ArrayList<String>() : keys) {
            if (known.has(key)) {
                texts.add(key, known.get(key));
            }
        }
        JsonObject result = success();
        result.addProperty("translations", texts.toString());
        return result;
    }

    /**
     * The icon number in the request path is not passed in here, so every number gets the same
     * icon: a plain green 48 by 48 PNG when on and a plain grey one when off, where the service's
     * files are one image per icon number and state.
     */
    private static void sendIcon(HttpExchange exchange, boolean on) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = (on ? new Color(0x2E7D32) : new Color(0x9E9E9E)).getRGB();
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
        exchange.close();
    }

    private static JsonObject success() {
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        return result;
    }

    private static JsonObject failure() {
        JsonObject result = new JsonObject();
        result.addProperty("success", false);
        return result;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static int first(Map<String, List<String>> query, String name) {
        return Integer.parseInt(query.get(name).get(0));
    }

    private static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            String name = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
            String value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
            query.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return query;
    }
}
