package app.weltevio.installer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * 星枢平台账号接口：注册、登录、退出、模组表情回应与 QQ 助手登录密钥兑换。所有请求只发往官方域名。
 */
final class PlatformAccountClient {
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;

    private PlatformAccountClient() {
    }

    static final class ReactionEntry {
        final String emoteId;
        final long count;
        final boolean mine;

        ReactionEntry(String emoteId, long count, boolean mine) {
            this.emoteId = emoteId;
            this.count = count;
            this.mine = mine;
        }
    }

    static final class Account {
        final String token;
        final long uid;
        final String username;
        final String displayName;

        Account(String token, long uid, String username, String displayName) {
            this.token = token;
            this.uid = uid;
            this.username = username;
            this.displayName = displayName;
        }
    }

    static final class ReactionResult {
        final List<ReactionEntry> reactions;
        final int total;

        ReactionResult(List<ReactionEntry> reactions, int total) {
            this.reactions = reactions;
            this.total = total;
        }
    }

    static final class AssistantSession {
        final String token;
        final String name;
        final String type;

        AssistantSession(String token, String name, String type) {
            this.token = token;
            this.name = name;
            this.type = type;
        }
    }

    /** Entries without an emote id or with a count below 1 are dropped; anything but a list gives an empty list. */
    static List<ReactionEntry> parseReactionList(Object field) {
        if (!(field instanceof List)) {
            return Collections.emptyList();
        }
        List<ReactionEntry> entries = new ArrayList<>();
        for (Object value : (List<?>) field) {
            if (!(value instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> entry = (Map<String, Object>) value;
            String emoteId = MiniJson.stringField(entry, "emoteId");
            long count = MiniJson.longField(entry, "count", 0);
            if (!emoteId.isEmpty() && count > 0) {
                entries.add(new ReactionEntry(emoteId, count, Boolean.TRUE.equals(entry.get("mine"))));
            }
        }
        return entries;
    }

    static Account register(String username, String password, String displayName) throws IOException {
        return account(post("/api/platform/register", null, "{\"username\":" + MiniJson.quote(username)
                + ",\"password\":" + MiniJson.quote(password)
                + ",\"displayName\":" + MiniJson.quote(displayName) + "}"));
    }

    static Account login(String username, String password) throws IOException {
        return account(post("/api/platform/login", null, "{\"username\":" + MiniJson.quote(username)
                + ",\"password\":" + MiniJson.quote(password) + "}"));
    }

    static void logout(String token) throws IOException {
        post("/api/platform/logout", token, "{}");
    }

    static ReactionResult react(String token, String modId, String emoteId) throws IOException {
        if (!AndroidWorkshopClient.isSafeModId(modId)) {
            throw new IOException("模组编号无效");
        }
        Map<String, Object> result = post("/api/workshop/mods/" + modId + "/reactions", token,
                "{\"emoteId\":" + MiniJson.quote(emoteId) + "}");
        return new ReactionResult(parseReactionList(result.get("reactions")),
                (int) MiniJson.longField(result, "reactionTotal", 0));
    }

    static AssistantSession exchangeAssistantKey(String key) throws IOException {
        Map<String, Object> result = post("/api/platform/assistant-login", null,
                "{\"key\":" + MiniJson.quote(key) + "}");
        String token = MiniJson.stringField(result, "token");
        if (token.isEmpty()) {
            throw new IOException("QQ 登录未返回会话，请回到 QQ 重新获取登录链接");
        }
        return new AssistantSession(token, MiniJson.stringField(result, "name"),
                MiniJson.stringField(result, "type"));
    }

    private static Account account(Map<String, Object> result) throws IOException {
        String token = MiniJson.stringField(result, "token");
        Map<String, Object> user = MiniJson.objectField(result, "user");
        if (token.isEmpty() || user == null) {
            throw new IOException("星枢平台返回的登录信息不完整");
        }
        return new Account(token, MiniJson.longField(user, "uid", 0),
                MiniJson.stringField(user, "username"), MiniJson.stringField(user, "displayName"));
    }

    /** Posts a JSON body; a non-200 answer throws the server's "error" text. */
    private static Map<String, Object> post(String path, String token, String body) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) PayloadDownloadManager
                .validateOfficialUrl(AndroidWorkshopClient.ORIGIN + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("User-Agent", "WelteVio-Android-Launcher/1");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            int status;
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
                status = connection.getResponseCode();
            } catch (IOException error) {
                throw new IOException("无法连接星枢平台，请检查网络后重试", error);
            }
            InputStream stream = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            String text = stream == null ? "" : read(stream);
            if (status == 200) {
                return MiniJson.parseObject(text);
            }
            Map<String, Object> error;
            try {
                error = MiniJson.parseObject(text);
            } catch (IOException ignored) {
                error = new LinkedHashMap<>();
            }
            String message = MiniJson.stringField(error, "error");
            throw new IOException(message.isEmpty() ? "星枢平台返回 HTTP " + status : message);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream stream) throws IOException {
        try (InputStream input = stream) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > MAX_RESPONSE_BYTES) {
                    throw new IOException("星枢平台响应超出大小限制");
                }
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
