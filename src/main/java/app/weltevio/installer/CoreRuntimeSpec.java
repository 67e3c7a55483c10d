/*
 * Downloads and checks the core runtime manifest, a JSON object, from one fixed HTTPS address on
 * the official host, and turns it into a read-only spec. fetch reads the response, capped at 1
 * MiB, and hands the text to parse. parse rejects the whole manifest if the schema is not 1 or any
 * required field is malformed. toCanonicalJson writes the spec back out with a fixed key order, so
 * two specs can be compared as strings.
 */
package app.weltevio.installer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * 星枢核心运行包清单：版本、下载地址、大小、SHA-256，以及支持的游戏版本对应的原版哈希。
 */
final class CoreRuntimeSpec {
    static final String MANIFEST_URL = "https://" + PayloadDownloadManager.OFFICIAL_HOST
            + "/weltevio-hub/assets/launcher-runtime/core/manifest.json";
    /**
     * 1024 * 1024 = 1,048,576 bytes, the largest manifest body fetch will buffer.
     */
    private static final int MAX_MANIFEST_BYTES = 1024 * 1024;

    final String version;
    final String payloadUrl;
    final long size;
    final String sha256;
    /** Game version → SHA-256 of its vanilla runtime bundle, sorted by version text. */
    final Map<String, String> gameVersions;
    final List<String> olderCoreSha256;

    private CoreRuntimeSpec(String version, String payloadUrl, long size, String sha256,
                            Map<String, String> gameVersions, List<String> olderCoreSha256) {
        this.version = version;
        this.payloadUrl = payloadUrl;
        this.size = size;
        this.sha256 = sha256;
        // The maps and lists passed in are built fresh by parse and held nowhere else, so these
        // read-only wrappers leave the spec unchangeable after construction.
        this.gameVersions = Collections.unmodifiableMap(gameVersions);
        this.olderCoreSha256 = Collections.unmodifiableList(olderCoreSha256);
    }

    static CoreRuntimeSpec parse(String json) throws IOException {
        Map<String, Object> root = MiniJson.parseObject(json);
        String version = MiniJson.stringField(root, "version").trim();
        String sha = MiniJson.stringField(root, "sha256");
        long size = MiniJson.longField(root, "size", -1);
        Map<String, Object> games = MiniJson.objectField(root, "gameVersions");
        // A missing schema reads as 0 and fails. The version must be 1 to 32 characters from
        // letters, digits, dot, underscore and hyphen. The size must be positive, and at least one
        // game version must be listed.
        if (MiniJson.longField(root, "schema", 0) != 1 || !version.matches("[0-9A-Za-z._-]{1,32}")
                || !isSha(sha) || size <= 0 || games == null || games.isEmpty()) {
            throw new IOException("核心清单格式无效");
        }
        // TreeMap orders keys as plain text, not numerically, so "1.10" sorts before "1.9".
        Map<String, String> gameVersions = new TreeMap<>();
        for (Map.Entry<String, Object> entry : games.entrySet()) {
            // One game entry without a valid lowercase 64-hex vanillaSha256 fails the whole parse,
            // and the message names the offending key.
            String vanilla = MiniJson.stringField(MiniJson.objectField(games, entry.getKey()), "vanillaSha256");
            if (!isSha(vanilla)) throw new IOException("核心清单游戏版本无效：" + entry.getKey());
            gameVersions.put(entry.getKey(), vanilla);
        }
        List<String> older = new ArrayList<>();
        // olderCoreSha256 is optional. A non-list value is ignored, and list items that are not
        // strings or not valid hashes are dropped silently instead of failing the parse.
        Object olderField = root.get("olderCoreSha256");
        if (olderField instanceof List) {
            for (Object item : (List<?>) olderField) {
                if (item instanceof String && isSha((String) item)) older.add((String) item);
            }
        }
        return new CoreRuntimeSpec(version, MiniJson.stringField(root, "payloadUrl"), size, sha,
                gameVersions, older);
    }

    private static boolean isSha(String value) {
        // Only lowercase hex is accepted, so an uppercase digest is rejected.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /** Stable text (keys sorted), so equal specs compare equal as strings. */
    String toCanonicalJson() {
        // The TreeMap keeps game versions sorted, so the output does not depend on the order of
        // the source manifest.
        Map<String, Object> games = new TreeMap<>();
        for (Map.Entry<String, String> entry : gameVersions.entrySet()) {
            games.put(entry.getKey(), Collections.singletonMap("vanillaSha256", entry.getValue()));
        }
        // LinkedHashMap keeps insertion order, and the keys below are inserted alphabetically.
        // schema is always written as 1 because parse accepts no other value.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("gameVersions", games);
        root.put("olderCoreSha256", olderCoreSha256);
        root.put("payloadUrl", payloadUrl);
        root.put("schema", 1);
        root.put("sha256", sha256);
        root.put("size", size);
        root.put("version", version);
        return MiniJson.toJson(root);
    }

    static CoreRuntimeSpec fetch() throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection)
                PayloadDownloadManager.validateOfficialUrl(MANIFEST_URL).openConnection();
        try {
            // With redirects off, a 3xx reply reaches the status check below and fails instead of
            // being followed to another host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException("核心清单获取失败（HTTP " + code + "）");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                    // The size is checked after each chunk, so at most the limit plus one
                    // 8192-byte buffer is held before the fetch aborts.
                    if (body.size() > MAX_MANIFEST_BYTES) throw new IOException("核心清单体积异常");
                }
            }
            return parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // This runs in finally, so the connection is released even when the status, size or
            // parse check throws.
            connection.disconnect();
        }
    }
}
