/*
 * Keeps per-device customization choices (an active profile per kind, font choice and flags, home
 * UI debug switches, lobby background settings) in customize.json under the customize root. op
 * loads the stored settings, checks one change against the folders on disk and against the default
 * maps, saves, and rebuilds the state. importFile copies an uploaded font or background medium
 * into place and rebuilds state without rewriting settings. The three default maps seed each
 * Settings and also decide, through coerce, which keys exist and what type each must hold. state
 * lists the folders again on every call, so a selection whose file or folder was removed reads as
 * unset while the stored value is kept.
 */
package app.weltevio.installer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 设备端自定义设置：配置档、字体、大厅背景与主界面调试项，保存在 <files>/WelteVio/customize/。
 * 每个操作都返回完整的自定义状态 JSON。
 */
final class LocalInstallerCustomize {
    /**
     * The four arrays are parallel by index: KINDS names a profile kind, DIRS its folder of
     * profile sub-folders, ACTIVE its selection key in tuning, and LISTS the key of its folder
     * listing in state; e.g. kind "audio" is index 1, so its profiles are the sub-folders of
     * audio/ and its choice is stored as activeAudioProfile.
     */
    private static final String[] KINDS = {"card", "audio", "character"};
    private static final String[] DIRS = {"cards", "audio", "characters"};
    private static final String[] ACTIVE = {"activeCardProfile", "activeAudioProfile", "activeCharacterProfile"};
    private static final String[] LISTS = {"cardProfiles", "audioProfiles", "characterProfiles"};
    /**
     * A name must start with a letter, mark, digit, underscore or hyphen (never a dot), may then
     * also contain dots, and must end in .ttf or .otf in any case; so "Noto.Sans-Bold.TTF" matches
     * while ".x.ttf" and "a b.ttf" do not.
     */
    private static final Pattern FONT = Pattern.compile("(?i)[\\p{L}\\p{M}\\p{N}_-][\\p{L}\\p{M}\\p{N}._-]*\\.(ttf|otf)");
    /**
     * Same shape as FONT; images and .xsvid videos both match, and only the extension decides
     * which kind state reports.
     */
    private static final Pattern MEDIA = Pattern.compile("(?i)[\\p{L}\\p{M}\\p{N}_-][\\p{L}\\p{M}\\p{N}._-]*\\.(png|jpe?g|webp|xsvid)");
    /**
     * coerce checks membership with equals, so any other string or a non-string fillMode is
     * rejected.
     */
    private static final List<String> FILL_MODES = Arrays.asList("cover", "contain", "stretch");
    // XsvidWriter's header: little-endian magic "XSVD", version 1, width, height, fps, frame count, ... (40 bytes).
    private static final int XSVID_MAGIC = 0x44565358;
    /**
     * Import size caps: 64 MiB for fonts and images, 1 GiB for .xsvid videos.
     */
    private static final long MAX_FILE = 64L << 20;
    private static final long MAX_VIDEO = 1L << 30;

    /**
     * Insertion-ordered, so saved and returned JSON keep this key order; a key missing here is
     * rejected by apply, and the type of each default tells coerce how to check a value: null for
     * an optional name, Boolean, Long for a 0..100 integer, Double for a clamped number, String
     * for the rest.
     */
    private static final Map<String, Object> TUNING = new LinkedHashMap<>();
    private static final Map<String, Object> HOME = new LinkedHashMap<>();
    private static final Map<String, Object> LOBBY = new LinkedHashMap<>();
    static {
        // Each active profile starts as null, meaning none chosen; coerce turns an incoming ""
        // back into null for these keys.
        for (String key : ACTIVE) TUNING.put(key, null);
        TUNING.put("selectedFontFamily", null);
        TUNING.put("selectedFontFile", null);
        TUNING.put("fontCjkOnly", false);
        TUNING.put("fontReplaceHeadings", true);
        HOME.put("hideVanillaBgAnim", false);
        HOME.put("compactLobbyBadges", false);
        HOME.put("showDebugOutline", false);
        // A Long, not an Integer, so coerce treats it as a whole percentage clamped to 0..100.
        HOME.put("customHudOpacity", 100L);
        HOME.put("hideLobbyAds", false);
        LOBBY.put("enabled", false);
        LOBBY.put("selectedFile", "");
        LOBBY.put("syncSubPanels", false);
        LOBBY.put("randomOnLobby", false);
        LOBBY.put("fillMode", "cover");
        LOBBY.put("brightness", 1.0);
        LOBBY.put("speed", 1.0);
        LOBBY.put("muted", true);
        LOBBY.put("volume", 0.7);
        LOBBY.put("muteVanillaBgm", false);
    }

    private LocalInstallerCustomize() {}

    /** Stored settings: tuning's own fields, homeUiDebug and lobbyBg (defaults where absent). */
    private static final class Settings {
        /**
         * Each map starts as a copy of the defaults, so loading or changing values never alters
         * the shared static maps.
         */
        final Map<String, Object> tuning = new LinkedHashMap<>(TUNING);
        final Map<String, Object> home = new LinkedHashMap<>(HOME);
        final Map<String, Object> lobby = new LinkedHashMap<>(LOBBY);
    }

    /**
     * Runs one named operation: loads settings, checks and applies the change, saves
     * customize.json and returns state. Any failed check throws before save, so the file stays as
     * it was; get returns early and writes nothing. Example: set_profile with kind "card" and name
     * "" stores null as activeCardProfile, then saves.
     */
    static String op(File gameFiles, String op, String jsonParams) throws Exception {
        File root = new File(gameFiles, "WelteVio/customize");
        Map<String, Object> p = MiniJson.parseObject(jsonParams);
        Settings s = load(root);
        switch (op) {
            case "get":
                return state(root, s);
            case "set_profile": {
                int i = Arrays.asList(KINDS).indexOf(MiniJson.stringField(p, "kind"));
                if (i < 0) throw new IOException("未知配置类型：" + MiniJson.stringField(p, "kind"));
                String name = MiniJson.stringField(p, "name");
                // A non-empty name must be an existing sub-folder of that kind's folder; an empty
                // name passes and clears the choice.
                if (!name.isEmpty() && !names(new File(root, DIRS[i]), null).contains(name)) {
                    throw new IOException("设备上没有该配置：" + name);
                }
                s.tuning.put(ACTIVE[i], name.isEmpty() ? null : name);
                break;
            }
            case "set_font": {
                // Only the four known parameter names are copied into changes, so other keys in
                // the params are ignored here, unlike set_home_ui, which rejects them.
                Map<String, Object> changes = new LinkedHashMap<>();
                List<String> fonts = names(new File(root, "fonts"), FONT);
                // Families are the font file names without extension, e.g. installed Foo.ttf and
                // Foo.otf offer the single family "Foo".
                rename(p, "family", "selectedFontFamily", changes, families(fonts), "字体族");
                rename(p, "file", "selectedFontFile", changes, fonts, "字体文件");
                rename(p, "cjkOnly", "fontCjkOnly", changes, null, null);
                rename(p, "replaceHeadings", "fontReplaceHeadings", changes, null, null);
                apply(s.tuning, TUNING, changes);
                break;
            }
            case "set_home_ui":
                // Params map directly onto home keys; an unknown key or a value of the wrong type
                // throws before save.
                apply(s.home, HOME, p);
                break;
            case "set_lobby_bg": {
                Object file = p.get("selectedFile");
                // Only a non-empty string is looked up in lobby_bg; null or "" pass and coerce
                // stores them as "", meaning no background.
                if (file instanceof String && !((String) file).isEmpty()
                        && !names(new File(root, "lobby_bg"), MEDIA).contains(file)) {
                    throw new IOException("没有该背景素材：" + file);
                }
                apply(s.lobby, LOBBY, p);
                break;
            }
            case "delete_lobby_media": {
                String name = MiniJson.stringField(p, "name");
                // Checking against the matched listing first limits deletion to a media file
                // directly inside lobby_bg, because listed names never hold a separator.
                if (!names(new File(root, "lobby_bg"), MEDIA).contains(name)) throw new IOException("没有该背景素材：" + name);
                if (!new File(root, "lobby_bg/" + name).delete()) throw new IOException("无法删除背景素材：" + name);
                // Clears the selection when the deleted file was the selected one, so the saved
                // settings don't name a missing file.
                if (name.equals(s.lobby.get("selectedFile"))) s.lobby.put("selectedFile", "");
                break;
            }
            default:
                throw new IOException("未知自定义操作：" + op);
        }
        save(root, s);
        return state(root, s);
    }

    /**
     * Copies an uploaded file into fonts or lobby_bg under a cleaned name and returns the new
     * state; customize.json is not written, and settings are loaded only to build that state.
     */
    static String importFile(File gameFiles, File source, String targetKey, String jsonParams) throws Exception {
        File root = new File(gameFiles, "WelteVio/customize");
        // Every character other than letters, marks, digits, dot, underscore and hyphen becomes
        // "_", e.g. "my bg.PNG" becomes "my_bg.PNG".
        String name = MiniJson.stringField(MiniJson.parseObject(jsonParams), "name").replaceAll("[^\\p{L}\\p{M}\\p{N}._-]", "_");
        // The last 120 characters are kept so the extension the patterns below check survives.
        if (name.length() > 120) name = name.substring(name.length() - 120);
        // Leading dots are removed; FONT and MEDIA also refuse a dot as the first character.
        name = name.replaceFirst("^\\.+", "");
        if (!source.isFile() || source.length() == 0) throw new IOException("导入文件不存在或为空");
        File dir;
        long max = MAX_FILE;
        if (targetKey.equals("font")) {
            if (!FONT.matcher(name).matches()) throw new IOException("仅支持 .ttf / .otf 字体文件");
            dir = new File(root, "fonts");
        } else if (targetKey.equals("lobby_bg")) {
            if (!MEDIA.matcher(name).matches()) throw new IOException("仅支持 PNG / JPG / WEBP 图片或 .xsvid 视频");
            dir = new File(root, "lobby_bg");
            // Videos get the larger cap and a header check; images only the name check.
            boolean video = name.toLowerCase(Locale.ROOT).endsWith(".xsvid");
            if (video) max = MAX_VIDEO;
            if (video) checkXsvid(source);
        } else {
            throw new IOException("未知导入类型：" + targetKey);
        }
        // The limit is shown in MiB: 64 for fonts and images, 1024 for video.
        if (source.length() > max) throw new IOException("文件过大（上限 " + (max >> 20) + " MiB）");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建目录：" + dir);
        // Copying to a .tmp name first keeps a partial copy away from the final name, and the .tmp
        // suffix matches neither pattern, so names() never lists it.
        File tmp = new File(dir, name + ".tmp");
        Files.copy(source.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.move(tmp.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return state(root, load(root));
    }

    /**
     * Reads the 40-byte header as little-endian ints: the magic at offset 0, the version at 4 and
     * the frame count at 20. The file must be at least 40 + 12 × frames bytes long; e.g. 100
     * frames need at least 1240 bytes. Counts outside 1..3600 are refused, which also keeps that
     * product small.
     */
    private static void checkXsvid(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[40];
            if (in.length() < header.length) throw new IOException("不是有效的 .xsvid 动态视频包");
            in.readFully(header);
            ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int frames = b.getInt(20);
            if (b.getInt(0) != XSVID_MAGIC || b.getInt(4) != 1 || frames < 1 || frames > 3600
                    || 40L + 12L * frames > in.length()) {
                throw new IOException("不是有效的 .xsvid 动态视频包");
            }
        }
    }

    /** Copies params[from] to changes[to] when present; a non-empty choice must be one of options. */
    private static void rename(Map<String, Object> p, String from, String to, Map<String, Object> changes,
                               List<String> options, String what) throws IOException {
        // A missing key is skipped so one call can change just some font settings; a present null
        // or "" is copied without a lookup and becomes null in coerce.
        if (!p.containsKey(from)) return;
        Object v = p.get(from);
        // options is null for the flag keys, whose type coerce checks instead.
        if (options != null && v instanceof String && !((String) v).isEmpty() && !options.contains(v)) {
            throw new IOException("没有该" + what + "：" + v);
        }
        changes.put(to, v);
    }

    /**
     * Every key of p must exist in defaults. Entries are written one at a time, so a throw can
     * leave target partly changed, but op then returns by exception before save.
     */
    private static void apply(Map<String, Object> target, Map<String, Object> defaults, Map<String, Object> p)
            throws IOException {
        for (Map.Entry<String, Object> e : p.entrySet()) {
            if (!defaults.containsKey(e.getKey())) throw new IOException("未知设置项：" + e.getKey());
            target.put(e.getKey(), coerce(e.getKey(), defaults.get(e.getKey()), e.getValue()));
        }
    }

    /** Checks a value against its default's type and clamps it to the range the UI offers. */
    private static Object coerce(String key, Object def, Object v) throws IOException {
        // A Boolean default accepts only a Boolean; a number or string falls through to the throw.
        if (def instanceof Boolean && v instanceof Boolean) return v;
        if (def instanceof Long && v instanceof Number) {
            // Rounds, then clamps: 42.6 becomes 43, 150 becomes 100, -3 becomes 0.
            return Math.max(0L, Math.min(100L, Math.round(((Number) v).doubleValue())));
        }
        if (def instanceof Double && v instanceof Number) {
            // Ranges by key: brightness 0.2..2, speed 0.25..3, any other Double key (volume) 0..1;
            // e.g. speed 5 is stored as 3.0.
            double min = key.equals("brightness") ? 0.2 : key.equals("speed") ? 0.25 : 0;
            double max = key.equals("brightness") ? 2 : key.equals("speed") ? 3 : 1;
            return Math.max(min, Math.min(max, ((Number) v).doubleValue()));
        }
        // fillMode is checked before the general string case, so only the listed modes pass and
        // any other string throws.
        if (key.equals("fillMode")) {
            if (FILL_MODES.contains(v)) return v;
        } else if (def == null && (v == null || v instanceof String)) {
            return v == null || ((String) v).isEmpty() ? null : v;
        } else if (def instanceof String && (v == null || v instanceof String)) {
            return v == null ? "" : v;
        }
        throw new IOException("设置值无效：" + key);
    }

    /**
     * Starts from defaults and overlays what the file holds. A missing file gives defaults; a read
     * or parse failure also gives plain defaults, while one bad value keeps just that key's
     * default through restore.
     */
    private static Settings load(File root) {
        Settings s = new Settings();
        File file = new File(root, "customize.json");
        if (!file.isFile()) return s;
        try {
            Map<String, Object> json = MiniJson.parseObject(LocalInstallerMain.readText(file));
            Map<String, Object> tuning = MiniJson.objectField(json, "tuning");
            // Only TUNING's keys are taken from tuning, so the nested homeUiDebug object and any
            // listing keys stored there are not copied into s.tuning.
            restore(s.tuning, TUNING, tuning);
            // homeUiDebug is read from inside tuning, the same place save nests it.
            restore(s.home, HOME, MiniJson.objectField(tuning, "homeUiDebug"));
            restore(s.lobby, LOBBY, MiniJson.objectField(json, "lobbyBg"));
        } catch (IOException | RuntimeException damaged) {
            return new Settings(); // 损坏的配置按默认值处理，下次保存时覆盖
        }
        return s;
    }

    /**
     * Walks the default keys, not the stored ones, so unknown stored keys are dropped and the next
     * save rewrites the file without them.
     */
    private static void restore(Map<String, Object> target, Map<String, Object> defaults, Map<String, Object> stored) {
        if (stored == null) return;
        for (String key : defaults.keySet()) {
            if (!stored.containsKey(key)) continue;
            try {
                target.put(key, coerce(key, defaults.get(key), stored.get(key)));
            } catch (IOException ignored) { } // 单项无效时保留默认值
        }
    }

    private static void save(File root, Settings s) throws IOException {
        Map<String, Object> tuning = new LinkedHashMap<>(s.tuning);
        // homeUiDebug is nested inside tuning, and lobbyBg sits beside tuning at the top level.
        tuning.put("homeUiDebug", s.home);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("tuning", tuning);
        json.put("lobbyBg", s.lobby);
        LocalInstallerMain.writeText(new File(root, "customize.json"), MiniJson.toJson(json));
    }

    /** The state JSON; selections whose profile, font or medium is gone read as unset. */
    private static String state(File root, Settings s) {
        Map<String, Object> tuning = new LinkedHashMap<>();
        for (int i = 0; i < KINDS.length; i++) {
            List<String> profiles = names(new File(root, DIRS[i]), null);
            tuning.put(ACTIVE[i], present(s.tuning.get(ACTIVE[i]), profiles, null));
            tuning.put(LISTS[i], profiles);
        }
        List<String> fontNames = names(new File(root, "fonts"), FONT);
        List<String> families = families(fontNames);
        tuning.put("selectedFontFamily", present(s.tuning.get("selectedFontFamily"), families, null));
        tuning.put("selectedFontFile", present(s.tuning.get("selectedFontFile"), fontNames, null));
        // The font flags refer to no file, so they are passed through as stored.
        tuning.put("fontCjkOnly", s.tuning.get("fontCjkOnly"));
        tuning.put("fontReplaceHeadings", s.tuning.get("fontReplaceHeadings"));
        tuning.put("homeUiDebug", s.home);
        List<Object> media = new ArrayList<>();
        List<String> mediaNames = names(new File(root, "lobby_bg"), MEDIA);
        for (String name : mediaNames) {
            File f = new File(root, "lobby_bg/" + name);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", name);
            entry.put("kind", name.toLowerCase(Locale.ROOT).endsWith(".xsvid") ? "video" : "image");
            // For a file removed in the meantime, File reports 0 for both size and time.
            entry.put("sizeBytes", f.length());
            entry.put("modifiedAt", f.lastModified());
            media.add(entry);
        }
        Map<String, Object> lobby = new LinkedHashMap<>(s.lobby);
        // A missing medium reads as "" rather than null, matching the lobby default.
        lobby.put("selectedFile", present(lobby.get("selectedFile"), mediaNames, ""));
        List<Object> fonts = new ArrayList<>();
        for (String name : fontNames) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", name);
            entry.put("sizeBytes", new File(root, "fonts/" + name).length());
            fonts.add(entry);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("tuning", tuning);
        out.put("lobbyBg", lobby);
        out.put("lobbyMedia", media);
        out.put("fonts", fonts);
        out.put("fontFamilies", families);
        return MiniJson.toJson(out);
    }

    /**
     * Uses equals through contains, so a null or non-string value is never an option and yields
     * fallback.
     */
    private static Object present(Object value, List<String> options, Object fallback) {
        return options.contains(value) ? value : fallback;
    }

    /** Sorted names of the sub-folders (pattern null) or of the files matching pattern. */
    private static List<String> names(File dir, Pattern pattern) {
        List<String> out = new ArrayList<>();
        File[] children = dir.listFiles();
        // listFiles returns null for a missing folder or a non-folder, which reads as an empty
        // list.
        if (children == null) return out;
        for (File f : children) {
            if (pattern == null ? f.isDirectory() : f.isFile() && pattern.matcher(f.getName()).matches()) out.add(f.getName());
        }
        // Sorting keeps the listings, and so the family order, stable across calls.
        Collections.sort(out);
        return out;
    }

    /** Distinct font file names without their extension. */
    private static List<String> families(List<String> fonts) {
        List<String> out = new ArrayList<>();
        for (String name : fonts) {
            // Every name here matched FONT, so it contains a dot; "a.b.ttf" gives family "a.b".
            String base = name.substring(0, name.lastIndexOf('.'));
            // The first occurrence fixes the order; Foo.otf and Foo.ttf yield one "Foo".
            if (!out.contains(base)) out.add(base);
        }
        return out;
    }
}
