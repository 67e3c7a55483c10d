// Stand-in for every HTTPS service the app calls (workshop portal, platform accounts, runtime and release CDN, GitHub,
// its mirrors, emote catalog): one server on 127.0.0.1:443 routed on the Host header; names mapped by stubs/hosts.
package app.weltevio.standin.server;

import app.weltevio.installer.EmoteItem;
import app.weltevio.installer.GameEmoteCatalog;
import app.weltevio.standin.device.GameInstallFixture;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerStandIn implements AutoCloseable {
    /** Folder with standin.p12, release-signing.p12 and mods/ (relative to the project directory). */
    static final File DIR = new File(System.getProperty("weltevio.server.dir", "stubs/server"));
    static final char[] PASSWORD = "standin".toCharArray();
    static final String OFFICIAL = "downloads.example";
    static final String REPO = "example-owner/AstralParty-WelteVio-Android";
    static final String RUNTIME = "/weltevio-hub/assets/launcher-runtime/";
    static final String TAG = "v1.1.0";
    static final String APK = "WelteVio-Installer-1.1.0.apk";
    private static final Pattern MOD = Pattern.compile("/api/workshop/mods/([A-Za-z0-9._-]+)(/reactions)?");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final SecureRandom RANDOM = new SecureRandom();

    private record Res(String type, byte[] body) { }
    private record User(long uid, String username, String displayName, byte[] salt, byte[] hash) { }
    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    /** Fixed answers by host + path: downloads, previews, runtime, releases. */
    private final Map<String, Res> files = new HashMap<>();
    /** Workshop items by id: meta.json plus computed "versions" package fields. */
    private final Map<String, JSONObject> mods = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String[]> assistantKeys = new HashMap<>();
    /** mod id → emote id → uids that reacted. */
    private final Map<String, Map<String, Set<Long>>> reactions = new HashMap<>();
    private long nextUid = 10001;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpsServer server;

    private ServerStandIn(boolean conscrypt) throws Exception {
        loadMods();
        buildRuntime();
        buildRelease();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(conscrypt)));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** In-process start for tests (one per test class); uses Conscrypt's TLS when it is on the class path. */
    public static ServerStandIn start() throws Exception {
        return new ServerStandIn(true);
    }

    @Override
    public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        new ServerStandIn(false);
        System.out.println("Server stand-in listening on https://127.0.0.1:443 (hosts: stubs/hosts)");
    }

    private static SSLContext tls(boolean conscrypt) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore("standin.p12"), PASSWORD);
        SSLContext context;
        try {
            if (!conscrypt) throw new ClassNotFoundException();
            context = SSLContext.getInstance("TLS", (Provider) Class.forName("org.conscrypt.Conscrypt")
                    .getMethod("newProvider").invoke(null));
        } catch (ClassNotFoundException e) {
            context = SSLContext.getInstance("TLS", "SunJSSE");
        }
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static KeyStore keyStore(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, name))) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    // ---- data built at start ----

    private void loadMods() throws Exception {
        File[] dirs = new File(DIR, "mods").listFiles(File::isDirectory);
        Arrays.sort(dirs);
        for (File dir : dirs) {
            String id = dir.getName();
            JSONObject meta = new JSONObject(Files.readString(new File(dir, "meta.json").toPath()));
            List<String> names;
            try (Stream<Path> walk = Files.walk(dir.toPath())) {
                names = walk.filter(Files::isRegularFile).map(p -> dir.toPath().relativize(p).toString().replace('\\', '/'))
                        .filter(n -> !n.equals("meta.json")).sorted().collect(Collectors.toList());
            }
            JSONArray versions = meta.getJSONArray("versions");
            for (int i = 0; i < versions.length(); i++) {
                JSONObject version = versions.getJSONObject(i);
                String number = version.getString("version");
                JSONObject modJson = new JSONObject().put("id", id).put("name", meta.getString("name"))
                        .put("version", number).put("installKind", meta.getString("installKind"))
                        .put("files", new JSONArray(names));
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    zipEntry(out, "mod.json", modJson.toString(2).replace("\\/", "/").getBytes(StandardCharsets.UTF_8));
                    for (String name : names) zipEntry(out, name, Files.readAllBytes(dir.toPath().resolve(name)));
                }
                String path = "/api/workshop/mods/" + id + (i == 0 ? "" : "/versions/" + number) + "/download";
                files.put(OFFICIAL + path, new Res("application/zip", zip.toByteArray()));
                version.put("id", id + "-" + number).put("fileName", id + "-" + number + ".zip").put("downloadUrl", path)
                        .put("sha256", sha256(zip.toByteArray())).put("sizeBytes", zip.size());
                if (!version.has("platforms")) version.put("platforms", meta.get("platforms"));
                if (!version.has("installKind")) version.put("installKind", meta.get("installKind"));
            }
            meta.put("id", id).put("previewUrl", "/uploads/previews/" + id + ".png");
            files.put(OFFICIAL + "/uploads/previews/" + id + ".png", new Res("image/png", png(hue(id), 160, 90)));
            mods.put(id, meta);
        }
    }

    private static void zipEntry(ZipOutputStream out, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTimeLocal(LocalDateTime.of(2024, 1, 1, 0, 0));
        out.putNextEntry(entry);
        out.write(data);
        out.closeEntry();
    }

    private void buildRuntime() throws Exception {
        String version = GameInstallFixture.CORE_VERSION;
        byte[] payload = GameInstallFixture.coreBundle(version);
        String payloadPath = RUNTIME + "core/" + version + "/runtime.__data";
        JSONObject games = new JSONObject();
        for (String game : GameInstallFixture.GAME_VERSIONS) {
            games.put(game, new JSONObject().put("vanillaSha256", sha256(GameInstallFixture.vanillaBundle(game))));
        }
        JSONArray older = new JSONArray();
        for (String old : GameInstallFixture.OLDER_CORE_VERSIONS) older.put(sha256(GameInstallFixture.coreBundle(old)));
        JSONObject manifest = new JSONObject().put("schema", 1).put("version", version)
                .put("payloadUrl", "https://" + OFFICIAL + payloadPath).put("size", payload.length)
                .put("sha256", sha256(payload)).put("gameVersions", games).put("olderCoreSha256", older);
        files.put(OFFICIAL + payloadPath, new Res("application/octet-stream", payload));
        files.put(OFFICIAL + RUNTIME + "core/manifest.json", json(manifest));
    }

    /** Release v1.1.0 (versionCode 2) signed with release-signing.p12, served by the CDN, GitHub and its mirrors. */
    private void buildRelease() throws Exception {
        byte[] apk = new byte[4096];
        new Random(20240101).nextBytes(apk);
        JSONObject manifest = new JSONObject().put("schema", 1).put("repository", REPO).put("tag", TAG)
                .put("version", TAG.substring(1)).put("sequence", 2).put("notes", "替身服务器发布的测试更新：修复若干问题。")
                .put("android", new JSONObject().put("asset", APK).put("sha256", sha256(apk))
                        .put("size", apk.length).put("versionCode", 2));
        byte[] payload = manifest.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey) keyStore("release-signing.p12").getKey("release", PASSWORD));
        signer.update(payload);
        Base64.Encoder b64 = Base64.getEncoder();
        JSONObject envelope = new JSONObject().put("payload", b64.encodeToString(payload))
                .put("signature", b64.encodeToString(signer.sign()));
        String cdn = OFFICIAL + RUNTIME + "android-releases/";
        files.put(cdn + "latest.json", json(new JSONObject().put("tag", TAG).put("prerelease", false).put("envelope", envelope)));
        files.put(cdn + TAG + "/" + APK, new Res("application/vnd.android.package-archive", apk));
        String download = "github.com/" + REPO + "/releases/download/" + TAG + "/";
        // github.com answers these release-download URLs with a redirect to its asset host; here
        // the same keys serve the bytes directly with a 200, so no redirect has to be followed.
        files.put(download + "weltevio-update.json", json(envelope));
        files.put(download + APK, new Res("application/octet-stream", apk));
        files.put("release-assets.githubusercontent.com/assets/1", json(envelope));
        files.put("release-assets.githubusercontent.com/assets/2", new Res("application/octet-stream", apk));
        JSONArray assets = new JSONArray().put(new JSONObject().put("id", 1).put("name", "weltevio-update.json"))
                .put(new JSONObject().put("id", 2).put("name", APK));
        // GitHub's release objects carry many more fields, such as the release name and publish
        // time and each asset's browser_download_url, size and content type; only tag_name, draft,
        // prerelease and the asset ids and names are given here.
        files.put("api.github.com/repos/" + REPO + "/releases", new Res("application/json", new JSONArray()
                .put(new JSONObject().put("tag_name", TAG).put("draft", false).put("prerelease", false).put("assets", assets))
                .toString().getBytes(StandardCharsets.UTF_8)));
        // GitHub's releases feed gives each entry an id, update time, author and content; this
        // feed has a single entry with only a title and an alternate link.
        files.put("github.com/" + REPO + "/releases.atom", new Res("application/atom+xml",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>"
                        + TAG + "</title><link rel=\"alternate\" type=\"text/html\" href=\"https://github.com/" + REPO
                        + "/releases/tag/" + TAG + "\"/></entry></feed>\n").getBytes(StandardCharsets.UTF_8)));
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) {
        try {
            try {
                route(exchange);
            } catch (Fail fail) {
                send(exchange, fail.code, json(new JSONObject().put("error", fail.getMessage())));
            } catch (JSONException e) {
                send(exchange, 400, json(new JSONObject().put("error", "请求格式错误")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/https://") && path.indexOf('/', 9) > 0) {
            // Mirrors (gh-proxy style) serve https://<host>/<path> under their own host.
            host = path.substring(9, path.indexOf('/', 9));
            path = path.substring(path.indexOf('/', 9));
        }
        Res file = files.get(host + path);
        if (file != null && (method.equals("GET") || method.equals("HEAD"))) {
            serve(exchange, file);
            return;
        }
        Matcher mod = MOD.matcher(path);
        if (host.equals(OFFICIAL) && path.equals("/api/workshop/mods") && method.equals("GET")) {
            send(exchange, 200, json(workshopList()));
        } else if (host.equals(OFFICIAL) && mod.matches() && mod.group(2) == null && method.equals("GET")) {
            send(exchange, 200, json(workshopDetail(mod.group(1))));
        } else if (host.equals(OFFICIAL) && mod.matches() && method.equals("POST")) {
            send(exchange, 200, json(react(bearer(exchange), mod.group(1), body(exchange).optString("emoteId"))));
        } else if (host.equals(OFFICIAL) && path.startsWith("/api/platform/") && method.equals("POST")) {
            send(exchange, 200, json(platform(path.substring(14), bearer(exchange), body(exchange))));
        } else if (host.equals("api.github.com") && path.startsWith("/repos/" + REPO + "/releases/assets/")) {
            // GitHub answers an asset request with a redirect to its download host.
            exchange.getResponseHeaders().set("Location", "https://release-assets.githubusercontent.com/assets/"
                    + path.substring(path.lastIndexOf('/') + 1));
            // GitHub's API redirects an asset request only when the client asks for
            // application/octet-stream and otherwise answers with the asset's JSON description;
            // this branch sends the 302 with no body whatever the Accept header says.
            exchange.sendResponseHeaders(302, -1);
        } else if (host.equals("emote-catalog.example") && path.startsWith("/hub/catalog/") && path.endsWith(".webp")) {
            EmoteItem emote = GameEmoteCatalog.INSTANCE.findById(path.substring(13, path.length() - 5));
            if (emote == null) throw new Fail(404, "表情不存在");
            serve(exchange, emote.getAnimated() ? new Res("image/gif", gif(hue(emote.getId())))
                    : new Res("image/png", png(hue(emote.getId()), 96, 96)));
        } else {
            throw new Fail(404, "未找到：" + host + path);
        }
    }

    private synchronized JSONObject workshopList() throws Exception {
        JSONArray items = new JSONArray();
        for (String id : mods.keySet()) items.put(item(id, false));
        return new JSONObject().put("items", items);
    }

    private synchronized JSONObject workshopDetail(String id) throws Exception {
        if (!mods.containsKey(id)) throw new Fail(404, "模组不存在");
        JSONObject item = item(id, true);
        return new JSONObject().put("item", item).put("versions", item.get("versions"));
    }

    /** A list item takes its package fields from the newest version; details also carry every version. */
    private JSONObject item(String id, boolean withVersions) throws Exception {
        JSONObject item = new JSONObject(mods.get(id).toString());
        JSONArray versions = (JSONArray) item.remove("versions");
        JSONObject latest = versions.getJSONObject(0);
        item.put("version", latest.get("version")).put("versionCount", versions.length())
                .put("packageFile", latest.get("fileName")).put("downloadUrl", latest.get("downloadUrl"))
                .put("sha256", latest.get("sha256")).put("sizeBytes", latest.get("sizeBytes"));
        if (withVersions) item.put("versions", versions);
        return withReactions(item, id, 0);
    }

    private JSONObject withReactions(JSONObject target, String modId, long uid) throws Exception {
        JSONArray list = new JSONArray();
        int total = 0;
        for (Map.Entry<String, Set<Long>> entry : reactions.getOrDefault(modId, Map.of()).entrySet()) {
            list.put(new JSONObject().put("emoteId", entry.getKey()).put("count", entry.getValue().size())
                    .put("mine", entry.getValue().contains(uid)));
            total += entry.getValue().size();
        }
        return target.put("reactions", list).put("reactionTotal", total);
    }

    /** One reaction per emote per user; sending the same emote again takes it back. */
    private synchronized JSONObject react(String token, String modId, String emoteId) throws Exception {
        User user = sessions.get(token);
        if (user == null) throw new Fail(401, "请先登录星枢平台账号");
        if (!mods.containsKey(modId)) throw new Fail(404, "模组不存在");
        EmoteItem emote = GameEmoteCatalog.INSTANCE.findById(emoteId);
        if (emote == null) throw new Fail(400, "未知的表情");
        Map<String, Set<Long>> byEmote = reactions.computeIfAbsent(modId, k -> new LinkedHashMap<>());
        Set<Long> uids = byEmote.computeIfAbsent(emote.getId(), k -> new LinkedHashSet<>());
        if (!uids.remove(user.uid())) uids.add(user.uid());
        if (uids.isEmpty()) byEmote.remove(emote.getId());
        return withReactions(new JSONObject(), modId, user.uid());
    }

    private synchronized JSONObject platform(String action, String token, JSONObject body) throws Exception {
        String username = body.optString("username").trim();
        String password = body.optString("password");
        User user = users.get(username.toLowerCase(Locale.ROOT));
        switch (action) {
            case "register": {
                String displayName = body.optString("displayName").trim();
                if (!username.matches("[A-Za-z0-9_]{3,32}")) throw new Fail(400, "用户名需为 3-32 位字母、数字或下划线");
                if (password.length() < 6 || password.length() > 128) throw new Fail(400, "密码需为 6-128 位");
                if (displayName.length() > 32) throw new Fail(400, "昵称最多 32 个字符");
                if (user != null) throw new Fail(409, "该用户名已被注册");
                byte[] salt = new byte[16];
                RANDOM.nextBytes(salt);
                user = new User(nextUid++, username, displayName.isEmpty() ? username : displayName, salt, hash(password, salt));
                users.put(username.toLowerCase(Locale.ROOT), user);
                return session(user);
            }
            case "login":
                if (user == null || !MessageDigest.isEqual(user.hash(), hash(password, user.salt()))) {
                    throw new Fail(401, "用户名或密码错误");
                }
                return session(user);
            case "logout":
                sessions.remove(token);
                return new JSONObject();
            case "assistant-keys": {
                // Stands in for the QQ bot that hands out weltevio-installer://qq-login#<key> links.
                String type = body.optString("type");
                if (!type.equals("LuckyFish") && !type.equals("Xingcn")) throw new Fail(400, "未知的助手类型");
                if (body.optString("name").trim().isEmpty()) throw new Fail(400, "缺少名称");
                String key = randomKey();
                assistantKeys.put(key, new String[]{body.optString("name").trim(), type});
                return new JSONObject().put("key", key);
            }
            case "assistant-login": {
                String[] entry = assistantKeys.remove(body.optString("key"));
                if (entry == null) throw new Fail(404, "登录链接已失效，请回到 QQ 重新获取");
                return new JSONObject().put("token", randomKey()).put("name", entry[0]).put("type", entry[1]);
            }
            default:
                throw new Fail(404, "未知的接口");
        }
    }

    private JSONObject session(User user) throws Exception {
        String token = randomKey();
        sessions.put(token, user);
        return new JSONObject().put("token", token).put("user", new JSONObject().put("uid", user.uid())
                .put("username", user.username()).put("displayName", user.displayName()));
    }

    private static byte[] hash(String password, byte[] salt) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).getEncoded();
    }

    /** 32 random bytes as 43 URL-safe Base64 characters. */
    private static String randomKey() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(text.isBlank() ? "{}" : text);
    }

    // ---- responses ----

    private static Res json(Object value) {
        return new Res("application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, Res res) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", res.type());
        exchange.sendResponseHeaders(code, res.body().length == 0 ? -1 : res.body().length);
        exchange.getResponseBody().write(res.body());
    }

    /** GET or HEAD with byte ranges (206) for downloads. */
    private static void serve(HttpExchange exchange, Res res) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", res.type());
        headers.set("Accept-Ranges", "bytes");
        byte[] body = res.body();
        int from = 0;
        int to = body.length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher != null && matcher.matches()) {
            from = Integer.parseInt(matcher.group(1));
            if (!matcher.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(matcher.group(2)));
            if (from > to) {
                headers.set("Content-Range", "bytes */" + body.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            headers.set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            code = 206;
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            headers.set("Content-Length", String.valueOf(to - from + 1));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, to - from + 1);
        exchange.getResponseBody().write(body, from, to - from + 1);
    }

    // ---- images and hashes ----

    private static float hue(String id) {
        return (id.hashCode() & 0xffff) / 65536f;
    }

    private static BufferedImage solid(float hue, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), Color.HSBtoRGB(hue, 0.55f, 0.9f));
        return image;
    }

    private static byte[] png(float hue, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(solid(hue, width, height), "png", out);
        return out.toByteArray();
    }

    /** Three solid frames, 300 ms each, looping forever. */
    private static byte[] gif(float hue) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int frame = 0; frame < 3; frame++) {
                BufferedImage image = solid((hue + frame / 3f) % 1f, 96, 96);
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", "30");
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                if (frame == 0) {
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[]{1, 0, 0});
                    IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
                    extensions.appendChild(loop);
                    root.appendChild(extensions);
                }
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, metadata), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
