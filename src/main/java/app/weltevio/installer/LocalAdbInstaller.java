/*
 * Drives a wireless-debugging ADB session from the phone to itself and uses it to run installer
 * actions with shell rights. Pairing and connecting try candidate local hosts in turn, and
 * `connect` must succeed before any other operation. Each operation may first push files into a
 * fixed staging directory over the sync protocol. It then starts `LocalInstallerMain` through
 * `app_process` with quoted arguments and decodes a Base64 result line from its output. Every
 * shell call and push shares one `Manager` connection and one single-thread watchdog that
 * disconnects when a call runs too long.
 */
package app.weltevio.installer;

import android.content.Context;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;
import io.github.muntashirakon.adb.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * After `close` the timer is shut down, so any later shell or push call fails when it tries to
 * schedule its watchdog.
 */
final class LocalAdbInstaller implements Closeable {
    private final Context context;
    private final Manager manager;
    /**
     * One thread serves every watchdog, and a firing watchdog disconnects the whole manager, so it
     * aborts whatever stream is open at that moment.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Starts as loopback and is only overwritten by a successful `connect`; volatile so a read
     * from another thread sees that write.
     */
    private volatile String connectedHost = "127.0.0.1";
    /**
     * JSON last pushed by `syncCoreSpec`; cleared by `connect` and `close` so a new session always
     * receives the spec again.
     */
    private String lastSyncedSpecJson;

    LocalAdbInstaller(Context context) throws Exception {
        // Only the application context is kept here, while `Manager` is built from the context as
        // passed.
        this.context = context.getApplicationContext();
        manager = new Manager(context);
    }

    boolean connected() { return manager.isConnected(); }
    String connectedHost() { return connectedHost; }

    void pair(int port, String code) throws Exception { pair(null, port, code); }
    /**
     * Returns on the first host where `manager.pair` reports true. An exception whose class name
     * contains "Pairing", or whose message mentions a bad password, "wrong" or "secret", ends the
     * loop at once with a wrong-code message. Any other exception is remembered and the next host
     * is tried. If every host fails, the last error's message is appended in brackets.
     */
    void pair(String preferredHost, int port, String code) throws Exception {
        requireAndroid11();
        Exception last = null;
        // Host order comes from `verifiedLocalHosts`, so loopback is always tried first.
        for (String host : verifiedLocalHosts(preferredHost)) {
            try {
                if (manager.pair(host, port, code)) return;
            } catch (Exception error) {
                last = error;
                String message = error.getMessage() != null ? error.getMessage() : "";
                if (error.getClass().getSimpleName().contains("Pairing")
                        || message.toLowerCase(Locale.ROOT).contains("bad password")
                        || message.toLowerCase(Locale.ROOT).contains("wrong")
                        || message.toLowerCase(Locale.ROOT).contains("secret")) {
                    throw new IOException("配对码不正确或已过期，请重新点击系统“使用配对码配对设备”再试");
                }
            }
        }
        throw new IOException("配对未成功：请保持系统配对弹窗不关闭并核对端口与 6 位配对码"
                + (last != null && last.getMessage() != null && !last.getMessage().isEmpty() ? "（" + last.getMessage() + "）" : ""));
    }

    void connect(int port) throws Exception { connect(null, port); }
    void connect(String preferredHost, int port) throws Exception {
        requireAndroid11();
        Exception last = null;
        // Cleared before reconnecting so that a spec pushed in an earlier session is pushed again
        // in this one.
        lastSyncedSpecJson = null;
        manager.disconnect();
        for (String host : verifiedLocalHosts(preferredHost)) {
            try {
                if (!manager.connect(host, port)) {
                    manager.disconnect();
                    continue;
                }
                // The session is accepted only when `id -u` prints exactly 2000. Otherwise the
                // thrown IOException lands in the catch below, and because its class name lacks
                // "Pairing" and "Authentication", the next host is tried.
                String uid = shell("id -u", 20000).trim();
                if (!uid.equals("2000")) {
                    manager.disconnect();
                    throw new IOException("未取得本机调试权限");
                }
                // Set only after the uid check passes, so a failed attempt leaves the previous
                // value.
                connectedHost = host;
                return;
            } catch (Exception error) {
                last = error;
                manager.disconnect();
                String type = error.getClass().getSimpleName();
                // Pairing or authentication failures end the loop, since the remaining hosts would
                // reject the same key.
                if (type.contains("Pairing") || type.contains("Authentication")) {
                    throw new IOException("本机尚未配对或系统已重置授权，请先点击系统“使用配对码配对设备”完成第二步配对");
                }
            }
        }
        throw new IOException("无法连接本机无线调试端口 " + port + "：请确认系统“无线调试”开关保持开启，且端口为最新显示端口"
                + (last != null && last.getMessage() != null && !last.getMessage().isEmpty() ? "（" + last.getMessage() + "）" : ""));
    }

    // Reads the system's adb port properties; returns -1 if none holds a valid port.
    static int tryDiscoverSystemAdbPort() {
        // The TLS port property is read before the TCP one, and the first value that is 4–5 digits
        // and lies in 1024–65535 wins. For example "37215" returns 37215, "80" fails the pattern,
        // and "99999" passes the pattern but fails the range check.
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            for (String key : new String[]{"service.adb.tls.port", "service.adb.tcp.port"}) {
                Object value = get.invoke(null, key, "");
                if (value instanceof String) {
                    String s = ((String) value).trim();
                    if (s.matches("[0-9]{4,5}")) {
                        int port = Integer.parseInt(s);
                        if (port >= 1024 && port <= 65535) return port;
                    }
                }
            }
        } catch (Throwable ignored) {
            // System properties are not accessible; no port is reported.
        }
        return -1;
    }

    static List<String> verifiedLocalHosts(String preferredHost) {
        // Keeps discovery order and drops duplicates, so loopback appears once even if an
        // interface reports it.
        LinkedHashSet<String> local = new LinkedHashSet<>();
        local.add("127.0.0.1");
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface nic : Collections.list(interfaces)) {
                    if (nic == null || !nic.isUp()) continue;
                    for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                        // Only non-loopback IPv4 addresses of interfaces that are up are
                        // collected.
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            String host = address.getHostAddress();
                            if (host != null && !host.isEmpty()) local.add(host);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Loopback is still offered.
        }
        ArrayList<String> candidates = new ArrayList<>();
        candidates.add("127.0.0.1");
        if (preferredHost != null && local.contains(preferredHost) && !candidates.contains(preferredHost)) {
            candidates.add(preferredHost);
        }
        for (String host : local) if (!candidates.contains(host)) candidates.add(host);
        return candidates;
    }

    // Pushes the spec to the device unless it is unchanged since the last sync.
    synchronized void syncCoreSpec(CoreRuntimeSpec coreSpec) throws Exception {
        if (coreSpec == null) return;
        // The canonical JSON string is the cache key, so any change in its text forces a new push.
        String spec = coreSpec.toCanonicalJson();
        if (spec.equals(lastSyncedSpecJson)) return;
        File cacheDir = context.getCacheDir();
        // The result of `mkdirs` is not checked; if the directory is still missing,
        // `createTempFile` throws.
        if (cacheDir != null && !cacheDir.isDirectory()) cacheDir.mkdirs();
        File local = File.createTempFile("weltevio-core-spec-", ".json", cacheDir);
        try {
            try (FileOutputStream output = new FileOutputStream(local)) {
                output.write(spec.getBytes(StandardCharsets.UTF_8));
                output.flush();
            }
            shell("mkdir -p " + quote("/data/local/tmp/weltevio-phone/current"), 20000);
            pushFile(local, "core-spec.json");
            // Recorded only after the push returns, so a failed push is retried on the next call.
            lastSyncedSpecJson = spec;
        } finally {
            //noinspection ResultOfMethodCallIgnored
            local.delete();
        }
    }

    String scanPackages() throws Exception { return operation("scan", null); }

    String readChannelLogcat() throws Exception { return operation("channel-logcat", null); }

    String launchGame(String packageName) throws Exception {
        // The name is validated before the shell command is built, and `operation` validates it
        // again.
        return operation("launch", GamePackageCatalog.requireValidPackageName(packageName));
    }

    String writeGameHandoff(String packageName, String envelope) throws Exception {
        String validated = GamePackageCatalog.requireValidPackageName(packageName);
        // Base64 turns the envelope into a single argument made only of Base64 characters.
        return operation("handoff", validated,
                Base64.getEncoder().encodeToString(envelope.getBytes(StandardCharsets.UTF_8)));
    }

    String inspect(String packageName) throws Exception {
        return operation("inspect", GamePackageCatalog.requireValidPackageName(packageName));
    }

    String apply(String packageName, boolean uninstall, String overwriteBackupId,
                        File payloadZip, File overlay) throws Exception {
        String validated = GamePackageCatalog.requireValidPackageName(packageName);
        // The inspection text gates the change. The code proceeds only when the text starts with
        // the version-match phrase and mentions neither a running game nor an unknown version.
        // Otherwise the inspection text is returned as the result, not thrown.
        String inspection = inspect(validated);
        if (!inspection.startsWith("游戏版本匹配") || inspection.contains("游戏仍在运行")
                || inspection.contains("未知版本")) return inspection;
        // A conflict can only proceed once the caller supplies a backup id to overwrite.
        if (inspection.contains("同位置覆盖冲突") && overwriteBackupId == null) {
            return "检测到同位置覆盖冲突，请先确认备份整理。\n" + inspection;
        }
        // A restore needs no payload; an install does.
        if (!uninstall && (payloadZip == null || !payloadZip.isFile())) {
            throw new IOException("缺少星枢核心运行包，请先下载完成。");
        }
        shell("mkdir -p " + quote("/data/local/tmp/weltevio-phone/current"), 20000);
        try {
            // The overlay is optional and is pushed for both install and restore.
            if (overlay != null && overlay.isFile()) pushFile(overlay, "vanilla.__data");
            if (!uninstall) pushFile(payloadZip, "candidate.__data");
            // The action becomes "restore", "install", or "install-conflict:" plus the id, for
            // example "install-conflict:b42".
            String action = uninstall ? "restore"
                    : "install" + (overwriteBackupId == null ? "" : "-conflict:" + overwriteBackupId);
            return operation(action, validated);
        } finally {
            // Both staged names are removed whatever happened. Cleanup errors are swallowed so
            // they cannot replace the operation's own result or exception.
            try {
                shell("rm -f " + quote("/data/local/tmp/weltevio-phone/current/vanilla.__data") + " "
                        + quote("/data/local/tmp/weltevio-phone/current/candidate.__data"), 20000);
            } catch (Exception ignored) {
                // Transfers are temporary files and are replaced by the next transfer.
            }
        }
    }

    String installModPack(String packageName, String modId, File zip) throws Exception {
        String validated = GamePackageCatalog.requireValidPackageName(packageName);
        if (zip == null || !zip.isFile()) throw new IOException("缺少待安装的 Mod 压缩包。");
        // The mod id is Base64-encoded here and may hold any text, unlike `removeModPack`, which
        // passes a pattern-checked id as is.
        String encodedId = Base64.getEncoder().encodeToString(modId.getBytes(StandardCharsets.UTF_8));
        shell("mkdir -p " + quote("/data/local/tmp/weltevio-phone/current"), 20000);
        try {
            pushFile(zip, "mod.zip");
            return operation("install-mod", validated, encodedId);
        } finally {
            try {
                shell("rm -f " + quote("/data/local/tmp/weltevio-phone/current/mod.zip"), 20000);
            } catch (Exception ignored) {
                // The temporary file is replaced by the next transfer.
            }
        }
    }

    String listInstalledMods(String packageName) throws Exception {
        return operation("list-mods", GamePackageCatalog.requireValidPackageName(packageName));
    }

    String removeModPack(String packageName, String modId) throws Exception {
        String validated = GamePackageCatalog.requireValidPackageName(packageName);
        // Limits the id to 1–120 letters, digits, dots, underscores or hyphens before it reaches
        // the command line.
        if (modId == null || !modId.matches("[A-Za-z0-9._-]{1,120}")) {
            throw new IllegalArgumentException("模组标识无效");
        }
        return operation("remove-mod", validated, modId);
    }

    String setOfficialModules(String packageName, String modules, boolean enable, boolean removeFiles) throws Exception {
        String validated = GamePackageCatalog.requireValidPackageName(packageName);
        if (modules == null || !modules.matches("[a-z0-9,-]{1,512}")) {
            throw new IllegalArgumentException("官方模块参数无效");
        }
        // `removeFiles` takes precedence over `enable`.
        String action = removeFiles ? "remove" : (enable ? "enable" : "disable");
        return operation("set-official-modules", validated, action, modules);
    }

    String manageCustomize(String packageName, String operationName, String parameters) throws Exception {
        String validated = GamePackageCatalog.requireValidPackageName(packageName);
        if (operationName == null || !operationName.matches("[a-z0-9_]{1,40}")) {
            throw new IllegalArgumentException("自定义操作名无效");
        }
        // Null or blank parameters are sent as an empty JSON object.
        String payload = parameters == null || parameters.trim().isEmpty() ? "{}" : parameters;
        return operation("customize-op", validated, operationName,
                Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)));
    }

    String importCustomizeFile(String packageName, String targetKey, String json, File source) throws Exception {
        String validated = GamePackageCatalog.requireValidPackageName(packageName);
        if (targetKey == null || !targetKey.matches("[a-z0-9_]{1,32}")) {
            throw new IllegalArgumentException("自定义目录类型无效");
        }
        if (source == null || !source.isFile()) throw new IllegalArgumentException("待导入文件不存在");
        String encoded = Base64.getEncoder().encodeToString((json == null ? "" : json).getBytes(StandardCharsets.UTF_8));
        shell("mkdir -p " + quote("/data/local/tmp/weltevio-phone/current"), 20000);
        try {
            pushFile(source, "customize_import.bin");
            return operation("customize-import", validated, targetKey, encoded);
        } finally {
            try {
                shell("rm -f " + quote("/data/local/tmp/weltevio-phone/current/customize_import.bin"), 20000);
            } catch (Exception ignored) {
                // The temporary file is overwritten by the next operation.
            }
        }
    }

    private String operation(String action, String packageName) throws Exception {
        return operation(action, packageName, null, null);
    }

    private String operation(String action, String packageName, String paramA) throws Exception {
        return operation(action, packageName, paramA, null);
    }

    private String operation(String action, String packageName, String paramA, String paramB) throws Exception {
        // Builds the command as the APK on `CLASSPATH`, then `app_process`, the main class, the
        // action, then package, paramA and paramB, each single-quoted. Null or empty parts are
        // left out, so a missing paramA shifts paramB into its position.
        String command = "CLASSPATH=" + quote(context.getApplicationInfo().sourceDir)
                + " /system/bin/app_process / app.weltevio.installer.LocalInstallerMain"
                + " " + quote(action);
        if (packageName != null && !packageName.isEmpty()) {
            command += " " + quote(GamePackageCatalog.requireValidPackageName(packageName));
        }
        if (paramA != null && !paramA.isEmpty()) command += " " + quote(paramA);
        if (paramB != null && !paramB.isEmpty()) command += " " + quote(paramB);
        // Helper runs get a 180-second limit, much longer than the 20 seconds used for `mkdir` and
        // `rm`.
        String output = shell(command, 180_000);
        // Only the first line with the result prefix is decoded. Other output, such as logging, is
        // ignored.
        for (String line : output.split("[\\r\\n]+")) {
            if (line.startsWith("WELTEVIO_RESULT:")) {
                byte[] decoded = Base64.getDecoder().decode(
                        line.substring("WELTEVIO_RESULT:".length()).trim());
                return new String(decoded, StandardCharsets.UTF_8);
            }
        }
        // Without a result line, at most 1200 characters of raw output go into the error.
        throw new IOException("授权进程未返回结果：" + output.substring(0, Math.min(output.length(), 1200)));
    }

    private String shell(String command, long timeoutMs) throws Exception {
        // On timeout the disconnect closes the stream underneath the read loop, which ends the
        // wait. `cancel(false)` in `finally` stops the watchdog only if it has not started yet.
        ScheduledFuture<?> watchdog = timer.schedule(() -> {
            try { manager.disconnect(); } catch (Exception ignored) { }
        }, timeoutMs, TimeUnit.MILLISECONDS);
        try (AdbStream stream = manager.openStream("shell:" + command)) {
            try (InputStream input = stream.openInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    // The 2 MiB cap is checked after each 4096-byte chunk, so the buffer can
                    // briefly exceed it by one chunk.
                    if (output.size() > 2 * 1024 * 1024) throw new IOException("检查输出超出限制");
                }
                // Carriage returns are stripped so callers and the result-line scan see plain
                // newline text.
                return output.toString("UTF-8").replace("\r", "");
            }
        } finally {
            watchdog.cancel(false);
        }
    }

    private void pushFile(File source, String name) throws Exception {
        ScheduledFuture<?> watchdog = timer.schedule(() -> {
            try { manager.disconnect(); } catch (Exception ignored) { }
        }, 120_000, TimeUnit.MILLISECONDS);
        // Follows the ADB sync exchange. It sends SEND with "path,mode" and then DATA frames of at
        // most 4096 bytes. It then sends DONE, whose length field carries the current time in
        // seconds. It then waits for one 8-byte reply.
        try (AdbStream sync = manager.openStream("sync:");
             FileInputStream file = new FileInputStream(source)) {
            OutputStream output = sync.openOutputStream();
            DataInputStream input = new DataInputStream(sync.openInputStream());
            byte[] destination = ("/data/local/tmp/weltevio-phone/current/" + name + ",33152")
                    .getBytes(StandardCharsets.UTF_8);
            packet(output, "SEND", destination.length);
            output.write(destination);
            output.flush();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = file.read(buffer)) != -1) {
                packet(output, "DATA", count);
                output.write(buffer, 0, count);
                output.flush();
            }
            packet(output, "DONE", (int)(System.currentTimeMillis() / 1000));
            output.flush();
            byte[] response = new byte[8];
            input.readFully(response);
            String id = new String(response, 0, 4, StandardCharsets.US_ASCII);
            // The reply is a 4-byte ASCII id followed by a little-endian length.
            int length = java.nio.ByteBuffer.wrap(response, 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
            if (!id.equals("OKAY")) {
                // The length is bounded to 0–8192 before allocating, so a malformed reply cannot
                // force a large or negative array.
                if (length < 0 || length > 8192) throw new IOException("传送文件响应无效");
                byte[] message = new byte[length];
                input.readFully(message);
                throw new IOException("传送文件失败：" + new String(message, StandardCharsets.UTF_8));
            }
        } finally {
            watchdog.cancel(false);
        }
    }

    private static void packet(OutputStream output, String id, int length) throws IOException {
        // Writes an 8-byte frame header: the 4-byte ASCII id, then the little-endian int. Every
        // caller passes a 4-character id.
        output.write(java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put(id.getBytes(StandardCharsets.US_ASCII)).putInt(length).array());
    }

    // Single-quotes a shell argument, escaping embedded single quotes.
    private static String quote(String value) {
        // For example `it's` becomes `'it'\''s'`: the quote closes, an escaped quote follows, and
        // the quote reopens.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * API level 30 is the first with wireless-debugging pairing, so `pair` and `connect` refuse to
     * start below it.
     */
    private static void requireAndroid11() throws IOException {
        if (android.os.Build.VERSION.SDK_INT < 30)
            throw new IOException("本机无线配对需要 Android 11 或更新版本");
    }

    @Override public void close() throws IOException {
        // The cache is cleared and the timer is stopped before disconnecting, so no watchdog can
        // fire during or after close.
        lastSyncedSpecJson = null;
        timer.shutdownNow();
        manager.disconnect();
    }

    /**
     * Supplies the connection library with the key and certificate from one `PhoneIdentity`,
     * created once per installer, so pairing and later connects present the same identity.
     */
    private static final class Manager extends AbsAdbConnectionManager {
        final PhoneIdentity identity;

        Manager(Context context) throws Exception {
            identity = new PhoneIdentity(context);
            setApi(android.os.Build.VERSION.SDK_INT);
            // Loopback is only the default; `pair` and `connect` pass each candidate host
            // explicitly.
            setHostAddress("127.0.0.1");
            // This 15-second library timeout is separate from the per-call watchdog limits used by
            // `shell` and `pushFile`.
            setTimeout(15, TimeUnit.SECONDS);
        }

        @Override protected PrivateKey getPrivateKey() { return identity.key; }
        @Override protected Certificate getCertificate() { return identity.certificate; }
        @Override protected String getDeviceName() { return "WelteVio-Phone"; }
    }
}
