/*
 * Stand-in for the vendor's account server, which can't be had here. It answers ProfileBridge's
 * POST index.php?route=PATH on localhost only, over HTTPS with the self-signed stubs/localhost.p12,
 * keeps its state in memory and computes each answer from what it was sent. Content packages come
 * from stubs/content, puzzle pictures from stubs/pictures. It never grants premium. Refusals use
 * 403, not 401: the JDK's HttpsURLConnection gives no error body for a 401 in streaming mode.
 * From the project root: java -cp <android-all jar, for org.json> stubs/AccountServer.java 8443
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountServer {
    private static final Path HOME = Path.of("stubs");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final int PART = 262144;

    private static final class Player {
        String id, name;
        int rowVersion = 1, games;
        JSONObject ticket, daily, dailyResult;
    }

    private static final class Device {
        final String secret, mobileId;
        final Player player;
        Device(String secret, Player player) {
            this.secret = secret;
            this.player = player;
            mobileId = "QT-" + random(16).toUpperCase(Locale.ROOT);
        }
    }

    private static final class Refusal extends Exception {
        final int status;
        final String code;
        Refusal(int status, String code) { this.status = status; this.code = code; }
    }

    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Device> tokens = new HashMap<>();
    private final Map<String, Player> recoveryCodes = new HashMap<>();
    private final List<JSONObject> results = new ArrayList<>();
    private final Map<String, byte[]> packages = new TreeMap<>();
    private final Map<String, Integer> versions = new HashMap<>();
    private final Map<String, byte[]> pictures = new TreeMap<>();
    private final HttpsServer server;

    private AccountServer(int port) throws Exception {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(HOME.resolve("content"), "*.json")) {
            for (Path file : files) {
                byte[] bytes = Files.readAllBytes(file);
                JSONObject content = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                packages.put(content.getString("packageId"), bytes);
                versions.put(content.getString("packageId"), content.getInt("version"));
            }
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(HOME.resolve("pictures"), "PX-*.webp")) {
            for (Path file : files) pictures.put(file.getFileName().toString().replace(".webp", ""), Files.readAllBytes(file));
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(HOME.resolve("localhost.p12"))) { store.load(in, PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/index.php", this::handle);
        server.start();
    }

    /** Starts the server on the port, or on a free one for 0. */
    public static AccountServer start(int port) throws Exception { return new AccountServer(port); }

    public int port() { return server.getAddress().getPort(); }

    public static void main(String[] args) throws Exception {
        System.out.println("https://localhost:" + start(Integer.parseInt(args[0])).port() + "/index.php?route=");
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        JSONObject reply;
        try {
            String query = exchange.getRequestURI().getQuery();
            if (!"POST".equals(exchange.getRequestMethod()) || query == null || !query.startsWith("route="))
                throw new Refusal(404, "NOT_FOUND");
            JSONObject input = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = new JSONObject().put("ok", true).put("data", answer(query.substring(6), input, bearer));
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = error(refusal.code);
        } catch (Exception malformed) {
            status = 400;
            reply = error("INVALID_INPUT");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("ok", false).put("error", new JSONObject().put("code", code));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private JSONObject answer(String route, JSONObject input, String bearer) throws Exception {
        switch (route) {
            case "updates":
                return new JSONObject().put("latest_version", "0.37-menu-notices")
                        .put("notices", new JSONArray().put(new JSONObject().put("id", "n1").put("text", "Stand-in notice").put("url", "https://localhost/notice")));
            case "player/register": {
                Player player = new Player();
                player.id = random(16);
                player.name = input.getString("name");
                return link(input, player);
            }
            case "player/login": {
                Device device = devices.get(input.getString("installation_id"));
                if (device == null || !device.secret.equals(input.getString("installation_secret")))
                    throw new Refusal(403, "INVALID_CREDENTIAL");
                return login(device);
            }
            case "player/recover": {
                Player player = recoveryCodes.get(input.getString("recovery_code"));
                if (player == null) throw new Refusal(404, "INVALID_RECOVERY_CODE");
                return link(input, player);
            }
        }
        Device device = bearer == null ? null : tokens.get(bearer.replaceFirst("^Bearer ", ""));
        if (device == null) throw new Refusal(403, "AUTH_REQUIRED");
        Player player = device.player;
        switch (route) {
            case "player/rename":
                if (input.getInt("row_version") != player.rowVersion) throw new Refusal(409, "ROW_VERSION_CONFLICT");
                player.name = input.getString("name");
                player.rowVersion++;
                return profile(player);
            case "player/recovery-code": {
                // A new code replaces the player's earlier one.
                String code = random(8).toUpperCase(Locale.ROOT);
                recoveryCodes.values().remove(player);
                recoveryCodes.put(code, player);
                return new JSONObject().put("recovery_code", code);
            }
            case "player/devices": {
                JSONArray list = new JSONArray();
                for (Device linked : devices.values()) {
                    if (linked.player == player) list.put(new JSONObject().put("device_id", linked.mobileId).put("current", linked == device));
                }
                return new JSONObject().put("devices", list);
            }
            case "player/revoke-device":
                if (!input.optBoolean("confirm")) throw new Refusal(400, "CONFIRM_REQUIRED");
                for (Device linked : devices.values()) {
                    if (linked.player == player && linked.mobileId.equals(input.getString("device_id"))) {
                        devices.values().remove(linked);
                        tokens.values().removeIf(holder -> holder == linked);
                        return new JSONObject().put("revoked", linked.mobileId);
                    }
                }
                throw new Refusal(404, "DEVICE_NOT_FOUND");
            case "player/premium-status":
                return new JSONObject().put("premium", false);
            case "player/premium-activate":
                throw new Refusal(403, "INVALID_KEY");
            case "player/content-list": {
                JSONArray list = new JSONArray();
                for (String id : packages.keySet()) {
                    if (versions.get(id) > input.getInt("version")) list.put(packageInfo(id).put("version", versions.get(id)));
                }
                return new JSONObject().put("player_id", player.id).put("premium", false).put("packages", list);
            }
            case "player/content-info":
                return packageInfo(input.getString("package_id")).put("player_id", player.id).put("premium", false)
                        .put("base_version", input.getInt("base_version"));
            case "player/content-part": {
                byte[] whole = packageBytes(input.getString("package_id"));
                if (!sha256(whole).equals(input.getString("sha256"))) throw new Refusal(409, "CONTENT_CHANGED");
                int offset = input.getInt("offset");
                if (offset < 0 || offset >= whole.length) throw new Refusal(400, "INVALID_INPUT");
                byte[] part = Arrays.copyOfRange(whole, offset, Math.min(whole.length, offset + PART));
                return new JSONObject().put("offset", offset).put("data", Base64.getEncoder().encodeToString(part)).put("sha256", sha256(part));
            }
            case "player/pictures": {
                JSONArray images = new JSONArray();
                for (String id : pictures.keySet()) images.put(picture(id));
                return new JSONObject().put("version", 1).put("images", images);
            }
            case "player/picture-download": {
                String id = input.getString("id");
                if (!pictures.containsKey(id)) throw new Refusal(404, "PICTURE_NOT_FOUND");
                return new JSONObject().put("image", picture(id)).put("payload", Base64.getEncoder().encodeToString(pictures.get(id)));
            }
        }
        if (route.startsWith("player/play-")) return play(route.substring(12), input, player);
        throw new Refusal(404, "NOT_FOUND");
    }

    /** Links the sending installation to the player and logs it in. */
    private JSONObject link(JSONObject input, Player player) throws Exception {
        Device device = new Device(input.getString("installation_secret"), player);
        devices.put(input.getString("installation_id"), device);
        return login(device);
    }

    private JSONObject login(Device device) throws Exception {
        String token = random(32);
        tokens.put(token, device);
        return profile(device.player).put("mobile_id", device.mobileId).put("access_token", token);
    }

    private static JSONObject profile(Player player) throws Exception {
        return new JSONObject().put("player_id", player.id).put("name", player.name).put("row_version", player.rowVersion)
                .put("rename_required", false).put("public_hidden", false);
    }

    private byte[] packageBytes(String id) throws Refusal {
        if (!packages.containsKey(id)) throw new Refusal(404, "CONTENT_NOT_FOUND");
        return packages.get(id);
    }

    private JSONObject packageInfo(String id) throws Exception {
        byte[] bytes = packageBytes(id);
        return new JSONObject().put("package_id", id).put("size_bytes", bytes.length).put("sha256", sha256(bytes));
    }

    private JSONObject picture(String id) throws Exception {
        byte[] bytes = pictures.get(id);
        return new JSONObject().put("id", id).put("revision", 1).put("bytes", bytes.length).put("sha256", sha256(bytes));
    }

    /** The game's play calls: what was sent is kept on the player and read back. */
    private JSONObject play(String action, JSONObject input, Player player) throws Exception {
        JSONObject out = new JSONObject();
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        JSONObject dailyDone = player.dailyResult != null && today.equals(player.dailyResult.get("date")) ? player.dailyResult : null;
        switch (action) {
            case "status":
                out.put("premium", false).put("ticket", player.ticket);
                break;
            case "start":
                player.ticket = new JSONObject(input.toString()).put("ticket_id", random(8)).put("premium", false).put("turns", new JSONArray());
                out.put("ticket", player.ticket);
                break;
            case "turn":
                ticket(player.ticket, input).getJSONArray("turns").put(input);
                out.put("ticket", player.ticket);
                break;
            case "finish": {
                JSONObject result = new JSONObject(input.toString()).put("player_id", player.id).put("name", player.name)
                        .put("turns", ticket(player.ticket, input).getJSONArray("turns").length());
                results.add(result);
                player.games++;
                player.ticket = null;
                out.put("result", result);
                break;
            }
            case "release":
                out.put("released", ticket(player.ticket, input).getString("ticket_id"));
                player.ticket = null;
                break;
            case "leaders": {
                List<JSONObject> best = new ArrayList<>(results);
                best.sort((one, two) -> Integer.compare(two.optInt("score"), one.optInt("score")));
                JSONArray leaders = new JSONArray();
                for (JSONObject result : best.subList(0, Math.min(10, best.size())))
                    leaders.put(new JSONObject().put("player_id", result.get("player_id")).put("name", result.get("name")).put("score", result.optInt("score")));
                out.put("leaders", leaders);
                break;
            }
            case "insights": {
                int best = 0, turns = 0;
                for (JSONObject result : results) {
                    if (!result.getString("player_id").equals(player.id)) continue;
                    best = Math.max(best, result.optInt("score"));
                    turns += result.getInt("turns");
                }
                out.put("insights", new JSONObject().put("games", player.games).put("turns", turns).put("best_score", best));
                break;
            }
            case "daily-status":
                out.put("daily", new JSONObject().put("date", today).put("ticket", player.daily).put("result", dailyDone));
                break;
            case "daily-start":
                if (dailyDone != null) throw new Refusal(409, "DAILY_DONE");
                player.daily = new JSONObject(input.toString()).put("ticket_id", random(8)).put("date", today).put("premium", false);
                out.put("ticket", player.daily);
                break;
            case "daily-finish":
                player.dailyResult = new JSONObject(input.toString()).put("date", ticket(player.daily, input).get("date"));
                player.daily = null;
                out.put("result", player.dailyResult);
                break;
            default:
                throw new Refusal(404, "NOT_FOUND");
        }
        return out.put("player_id", player.id).put("progress", new JSONObject().put("premium", false).put("games", player.games));
    }

    private static JSONObject ticket(JSONObject held, JSONObject input) throws Exception {
        if (held == null || !held.getString("ticket_id").equals(input.optString("ticket_id"))) throw new Refusal(409, "TICKET_UNKNOWN");
        return held;
    }

    private static String random(int bytes) {
        byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        return hex(data);
    }

    private static String sha256(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte item : data) out.append(String.format(Locale.ROOT, "%02x", item & 255));
        return out.toString();
    }
}
