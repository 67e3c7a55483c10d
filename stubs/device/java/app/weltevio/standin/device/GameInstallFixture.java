// Stand-in for the game's installs on a phone: deterministic game files (Addressables catalog, runtime
// bundle, official modules, customize profiles) shared by the device and server stand-ins.
package app.weltevio.standin.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

public final class GameInstallFixture {
    public static final String[] GAME_VERSIONS = {"1.8.2", "1.9.0"};
    public static final String CORE_VERSION = "2.4.0";
    public static final String[] OLDER_CORE_VERSIONS = {"2.3.0"};
    /** Installed channels: package, game version. */
    static final String[][] INSTALLS = {
        {"com.example.astralgame", "1.8.2"},
        {"com.example.astralgame.bilibili", "1.9.0"},
    };
    static final String BUCKET = "4da1f23c112208b0f8df2a1327b4e4ce";

    private GameInstallFixture() {}

    public static byte[] vanillaBundle(String gameVersion) { return unityFs("vanilla runtime " + gameVersion, 4096); }

    public static byte[] coreBundle(String coreVersion) { return unityFs("weltevio core " + coreVersion, 6144); }

    /** The runtime bundle's 32-hex content id for a game version. */
    static String bundleId(String gameVersion) { return hex(digest("MD5", "managed-runtime:" + gameVersion)); }

    /** Path of the runtime bundle below the game files folder. */
    public static String bundleRelativePath(String gameVersion) {
        return "com.unity.addressables/AssetBundles/" + BUCKET + "/" + bundleId(gameVersion) + "/__data";
    }

    public static void create(File root) throws IOException {
        for (String[] install : INSTALLS) {
            String pkg = install[0];
            String version = install[1];
            File versionFile = new File(root, "device/packages/" + pkg + ".version");
            if (versionFile.exists()) continue;
            File files = new File(root, "sdcard/Android/data/" + pkg + "/files");
            write(new File(files, "com.unity.addressables/catalog.json"), catalog(version).getBytes(StandardCharsets.UTF_8));
            write(new File(files, bundleRelativePath(version)), vanillaBundle(version));
            module(files, "hand-monitor", true);
            module(files, "free-camera", false);
            module(files, "card-points", true);
            module(files, "quick-thanks", false);
            String[][] profiles = {{"cards", "default", "classic", "night"}, {"audio", "default", "quiet"},
                {"characters", "default", "festival", "chibi"}};
            for (String[] kind : profiles) {
                for (int i = 1; i < kind.length; i++) {
                    write(new File(files, "WelteVio/customize/" + kind[0] + "/" + kind[i] + "/profile.txt"),
                            (kind[0] + " profile " + kind[i] + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            new File(root, "device/running/" + pkg).delete();
            write(versionFile, version.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void module(File files, String id, boolean enabled) throws IOException {
        write(new File(files, "WelteVio/modules/" + id + "/module.json"),
                ("{\"id\":\"" + id + "\",\"enabled\":" + enabled + "}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A compact Addressables catalog: the key "AstralParty.Runtime.dll" maps to an asset entry that
     * depends on the runtime bundle's entry; a third, unrelated bundle entry is not reached.
     */
    static String catalog(String gameVersion) {
        String[] keys = {"AstralParty.Runtime.dll", "managed_runtime.bundle", "lobby_ui.bundle"};
        ByteArrayOutputStream keyData = new ByteArrayOutputStream();
        int[] keyOffsets = new int[keys.length];
        keyData.writeBytes(le(keys.length));
        for (int i = 0; i < keys.length; i++) {
            keyOffsets[i] = keyData.size();
            keyData.write(0); // type 0: ASCII string with a 4-byte length
            keyData.writeBytes(le(keys[i].length()));
            keyData.writeBytes(keys[i].getBytes(StandardCharsets.US_ASCII));
        }
        ByteArrayOutputStream buckets = new ByteArrayOutputStream();
        buckets.writeBytes(le(keys.length));
        for (int i = 0; i < keys.length; i++) {
            buckets.writeBytes(le(keyOffsets[i]));
            buckets.writeBytes(le(1));
            buckets.writeBytes(le(i)); // bucket i holds entry i
        }
        // Entries: internalId, provider, dependency bucket (-1 none), depHash, data, primaryKey, type.
        int[][] entries = {{0, 1, 1, 0, -1, 0, 0}, {1, 0, -1, 0, -1, 1, 1}, {2, 0, -1, 0, -1, 2, 1}};
        ByteArrayOutputStream entryData = new ByteArrayOutputStream();
        entryData.writeBytes(le(entries.length));
        for (int[] entry : entries) for (int value : entry) entryData.writeBytes(le(value));
        Base64.Encoder b64 = Base64.getEncoder();
        // Unlike a catalog Unity writes, this JSON has no m_resourceTypes, m_ExtraDataString or
        // provider-data fields, so the last value of each entry (0 or 1) is a type index with no
        // type list to look it up in.
        return "{\"m_LocatorId\":\"AddressablesMainContentCatalog\","
                + "\"m_InternalIds\":[\"Assets/Runtime/AstralParty.Runtime.dll.bytes\","
                + "\"{App.WebServerConfig.Path}/" + bundleId(gameVersion) + ".bundle\","
                + "\"{App.WebServerConfig.Path}/" + bundleId("lobby:" + gameVersion) + ".bundle\"],"
                + "\"m_ProviderIds\":[\"UnityEngine.ResourceManagement.ResourceProviders.AssetBundleProvider\","
                + "\"UnityEngine.ResourceManagement.ResourceProviders.BundledAssetProvider\"],"
                + "\"m_KeyDataString\":\"" + b64.encodeToString(keyData.toByteArray()) + "\","
                + "\"m_BucketDataString\":\"" + b64.encodeToString(buckets.toByteArray()) + "\","
                + "\"m_EntryDataString\":\"" + b64.encodeToString(entryData.toByteArray()) + "\"}";
    }

    private static byte[] unityFs(String seed, int size) {
        ByteBuffer out = ByteBuffer.allocate(size);
        // Only the "UnityFS" signature and the "5.x.x" version string resemble a Unity bundle
        // header; the big-endian format number that Unity puts between them is absent, as are the
        // sizes and block table, and the remaining bytes are SHA-256 filler, so Unity itself could
        // not load this file.
        out.put("UnityFS\0".getBytes(StandardCharsets.US_ASCII)).put(("5.x.x\0" + seed + "\0").getBytes(StandardCharsets.US_ASCII));
        for (int block = 0; out.hasRemaining(); block++) {
            byte[] chunk = digest("SHA-256", seed + ":" + block);
            out.put(chunk, 0, Math.min(chunk.length, out.remaining()));
        }
        return out.array();
    }

    private static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format("%02x", value & 0xff));
        return out.toString();
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
}
