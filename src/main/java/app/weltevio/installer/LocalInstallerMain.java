/*
 * Runs one device-side action per process: main dispatches on the first argument, turns any thrown
 * error into a text message, prints the result line and exits with status 0. Actions cover
 * scanning the installed game channels, switching the game's runtime asset bundle between the core
 * runtime build and its vanilla copy, managing mod and official module folders, and forwarding
 * customization calls. install and restore both start from inspect, which compares the bundle's
 * SHA-256 with the hashes in the synced spec to decide a state, and every bundle write goes
 * through copyVerified. Inputs are read from fixed files the caller stages under the helper
 * folder.
 */
package app.weltevio.installer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 设备端安装助手：由 LocalAdbInstaller 通过 app_process 以 shell 身份运行，
 * 只输出一行 WELTEVIO_RESULT:<UTF-8 文本的 Base64>。仅用 java.*，普通 JVM 上也能运行。
 */
public final class LocalInstallerMain {
    /** Prefixes every absolute device path; empty on a real phone. */
    private static final String ROOT = System.getenv("WELTEVIO_DEVICE_ROOT") == null ? "" : System.getenv("WELTEVIO_DEVICE_ROOT");
    /**
     * Helper folder: current/ holds the staged spec, candidate and vanilla bundles, mod.zip and
     * customize import; rollback/ keeps vanilla backups per package and version; a folder named
     * after each package receives archived conflict files.
     */
    private static final String HELPER = "/data/local/tmp/weltevio-phone";
    // The game's cached Addressables catalog sits at <files>/com.unity.addressables/catalog.json.
    private static final String CATALOG = "com.unity.addressables/catalog.json";
    /**
     * Mod ids are 1 to 120 characters, with no separator and no leading dot, so an id cannot be
     * ".." and cannot collide with the dot-prefixed staging folders.
     */
    private static final String SAFE_MOD_ID = "[A-Za-z0-9_-][A-Za-z0-9._-]{0,119}";

    private LocalInstallerMain() {}

    /**
     * Catching Throwable means even an Error produces a result line, with the class name standing
     * in for a missing message; since the exit status is always 0, callers learn about failure
     * only from the decoded text.
     */
    public static void main(String[] args) {
        String result;
        try {
            result = run(args);
        } catch (Throwable error) {
            result = "错误：" + (error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName());
        }
        System.out.println("WELTEVIO_RESULT:" + Base64.getEncoder().encodeToString(result.getBytes(StandardCharsets.UTF_8)));
        // Flushed before System.exit so the line is written out before the process ends.
        System.out.flush();
        System.exit(0);
    }

    /**
     * scan and channel-logcat need no package; every other action first validates args[1] as a
     * package name and requires dumpsys to report a version before any file is touched. args[2]
     * and args[3] mean different things per action: Base64 text for handoff, install-mod and the
     * customize calls, a plain mod id for remove-mod, an action and a comma list for official
     * modules.
     */
    private static String run(String[] args) throws Exception {
        String action = arg(args, 0);
        if (action.equals("scan")) return scan();
        if (action.equals("channel-logcat")) return channelLogcat();
        String pkg = GamePackageCatalog.requireValidPackageName(arg(args, 1));
        String versionName = versionName(pkg);
        if (versionName.isEmpty()) throw new IOException("未安装该游戏渠道");
        // The game's external files folder, prefixed by ROOT.
        File files = device("/sdcard/Android/data/" + pkg + "/files");
        String a = arg(args, 2);
        String b = arg(args, 3);
        switch (action) {
            case "launch": return launch(pkg);
            case "inspect": return inspect(pkg, versionName, files).text;
            case "install": return install(pkg, versionName, files, null);
            case "restore": return restore(pkg, versionName, files);
            case "handoff":
                writeText(new File(files, "WelteVio/handoff.json"), decode(a));
                return "已将登录信息交接给游戏";
            case "list-mods": return listMods(files);
            // A blank id after trimming lets installMod take the id from mod.json.
            case "install-mod": return installMod(files, decode(a).trim());
            case "remove-mod": return removeMod(files, a);
            case "set-official-modules": return setOfficialModules(files, a, b);
            case "customize-op": return LocalInstallerCustomize.op(files, a, jsonParam(b));
            case "customize-import":
                return LocalInstallerCustomize.importFile(files, device(HELPER + "/current/customize_import.bin"), a, jsonParam(b));
            default:
                // The text after the colon is the conflict hash the user confirmed; install goes
                // on only if it still equals the bundle's current hash.
                if (action.startsWith("install-conflict:")) {
                    return install(pkg, versionName, files, action.substring("install-conflict:".length()));
                }
                throw new IllegalArgumentException("未知操作：" + action);
        }
    }

    /**
     * Missing arguments read as "" instead of throwing.
     */
    private static String arg(String[] args, int index) { return index < args.length ? args[index] : ""; }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /**
     * Blank decoded text becomes "{}" so the parser always gets an object.
     */
    private static String jsonParam(String base64) {
        String json = decode(base64);
        return json.trim().isEmpty() ? "{}" : json;
    }

    /**
     * With ROOT empty the path is used unchanged.
     */
    static File device(String path) { return new File(ROOT + path); }

    // ---- device commands ----

    private static final class Exec {
        int code;
        String out;
    }

    /**
     * Merges stderr into stdout and reads until the stream ends, then waits up to 30 seconds for
     * the exit; a process still alive after the forced kill reports code -1.
     */
    private static Exec exec(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Exec result = new Exec();
        try (InputStream input = process.getInputStream()) {
            result.out = new String(readAll(input), StandardCharsets.UTF_8);
        }
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
        result.code = process.isAlive() ? -1 : process.exitValue();
        return result;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static String versionName(String pkg) throws Exception {
        // Takes the first versionName= token in the dumpsys output; callers treat "" as not
        // installed.
        Matcher matcher = Pattern.compile("versionName=(\\S+)").matcher(exec("dumpsys", "package", pkg).out);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static boolean running(String pkg) throws Exception {
        Exec pid = exec("pidof", pkg);
        // A zero exit with blank output still counts as not running.
        return pid.code == 0 && !pid.out.trim().isEmpty();
    }

    private static String launch(String pkg) throws Exception {
        // Sends one launcher event; a zero exit code alone is not trusted, and output containing
        // "monkey aborted" also counts as failure.
        Exec result = exec("monkey", "-p", pkg, "-c", "android.intent.category.LAUNCHER", "1");
        if (result.code != 0 || result.out.contains("monkey aborted")) {
            throw new IOException("启动游戏失败：" + result.out.trim());
        }
        return "已启动 " + GamePackageCatalog.channel(pkg)[1];
    }

    private static String channelLogcat() throws Exception {
        // Dumps the last 400 log lines and keeps only those that mention a known package name;
        // with no match the whole dump is returned, or a placeholder when it was blank.
        String out = exec("logcat", "-d", "-t", "400").out;
        StringBuilder picked = new StringBuilder();
        for (String line : out.split("\n")) {
            for (String[] channel : GamePackageCatalog.CHANNELS) {
                if (line.contains(channel[0])) {
                    picked.append(line).append('\n');
                    break;
                }
            }
        }
        if (picked.length() > 0) return picked.toString();
        return out.trim().isEmpty() ? "暂无日志" : out;
    }

    private static String scan() throws Exception {
        // Packages without an installed version are skipped, not reported.
        List<Object> channels = new ArrayList<>();
        for (String[] channel : GamePackageCatalog.CHANNELS) {
            String versionName = versionName(channel[0]);
            if (versionName.isEmpty()) continue;
            Inspection in = inspect(channel[0], versionName, device("/sdcard/Android/data/" + channel[0] + "/files"));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("packageName", channel[0]);
            entry.put("label", channel[1]);
            entry.put("platform", channel[2]);
            entry.put("versionName", versionName);
            entry.put("hasCatalog", in.hasCatalog);
            entry.put("running", in.running);
            entry.put("installState", in.state);
            entry.put("resolvedRel", in.rel);
            channels.add(entry);
        }
        return MiniJson.toJson(channels);
    }

    // ---- core plugin ----

    private static final class Inspection {
        /**
         * Filled by inspect: state ends as installed, upgrade, vanilla, conflict or stays unknown
         * with problem saying why; text is the user-facing report that refused() also checks.
         */
        CoreRuntimeSpec spec;
        String vanillaSha;
        boolean running;
        boolean hasCatalog;
        String state = "unknown";
        String rel = "";
        String problem = "";
        File bundle;
        String sha;
        String text;
    }

    /**
     * Catalog lookup errors become problem text instead of exceptions, so scan still reports the
     * channel; without a spec no hash is computed.
     */
    private static Inspection inspect(String pkg, String versionName, File files) throws Exception {
        Inspection in = new Inspection();
        File specFile = device(HELPER + "/current/core-spec.json");
        if (specFile.isFile()) in.spec = CoreRuntimeSpec.parse(readText(specFile));
        // Null when this game version is not listed in the spec; install and restore are then
        // refused through the report's first line.
        in.vanillaSha = in.spec == null ? null : in.spec.gameVersions.get(versionName);
        in.running = running(pkg);
        File catalog = new File(files, CATALOG);
        in.hasCatalog = catalog.isFile();
        try {
            in.rel = AddressablesCatalog.resolveManagedRuntimeRelativePath(files, catalog);
            in.bundle = new File(files, in.rel);
            if (!in.bundle.isFile()) in.problem = "资源包尚未下载";
        } catch (IOException error) {
            in.problem = error.getMessage();
        }
        // Checked in this order: the current core hash, an older core hash, an unlisted version,
        // the vanilla hash, then any other UnityFS file counts as a replacement by another plugin;
        // a non-UnityFS file leaves state unknown.
        if (in.bundle != null && in.bundle.isFile() && in.spec != null) {
            in.sha = CacheConflict.hash(in.bundle);
            if (in.sha.equals(in.spec.sha256)) in.state = "installed";
            else if (in.spec.olderCoreSha256.contains(in.sha)) in.state = "upgrade";
            else if (in.vanillaSha == null) in.problem = "无法比对此游戏版本";
            else if (in.sha.equals(in.vanillaSha)) in.state = "vanilla";
            else if (CacheConflict.isUnityFs(in.bundle)) in.state = "conflict";
            else in.problem = "资源包不是有效的 UnityFS 文件";
        }

        String label = GamePackageCatalog.channel(pkg)[1];
        StringBuilder text = new StringBuilder();
        // refused() relies on this first line: only the matching-version branch starts with the
        // prefix it looks for.
        if (in.spec == null) text.append("未知版本：尚未同步星枢核心清单");
        else if (in.vanillaSha == null) {
            text.append("未知版本：").append(label).append(" ").append(versionName)
                    .append(" 不在星枢核心 ").append(in.spec.version).append(" 的支持列表中");
        } else {
            text.append("游戏版本匹配：").append(label).append(" ").append(versionName)
                    .append("（星枢核心 ").append(in.spec.version).append("）");
        }
        if (in.running) text.append("\n游戏仍在运行，请先完全退出游戏");
        switch (in.state) {
            case "installed": text.append("\n当前状态：已安装星枢核心 ").append(in.spec.version); break;
            case "upgrade": text.append("\n当前状态：旧版星枢核心，可更新"); break;
            case "vanilla": text.append("\n当前状态：原版"); break;
            case "conflict": text.append("\n当前状态：同位置覆盖冲突"); break;
            default: text.append("\n当前状态：无法识别").append(in.problem.isEmpty() ? "" : "（" + in.problem + "）");
        }
        if (!in.rel.isEmpty()) text.append("\n资源包：").append(in.rel);
        if (in.sha != null) text.append("\n当前哈希：").append(in.sha);
        if (in.state.equals("conflict")) {
            text.append("\n同位置覆盖冲突：该位置的资源包已被其他插件或 MOD 替换")
                    .append("\n冲突哈希：").append(in.sha)
                    .append("\n冲突说明：").append(CacheConflict.identifyPlugin(in.bundle,
                            CacheConflict.findCompanions(files, in.bundle)));
        }
        in.text = text.toString();
        return in;
    }

    /**
     * Refuses when the version did not match (no spec, or version unlisted) or the game is still
     * running; callers then return the report instead of throwing.
     */
    private static boolean refused(Inspection in) {
        return !in.text.startsWith("游戏版本匹配") || in.running;
    }

    /**
     * Stops on unknown state, demands the caller's confirmed hash for a conflict, verifies the
     * staged candidate, keeps a vanilla backup where it can, archives a conflict, then writes the
     * candidate. Example: in vanilla state with no usable rollback, the live bundle is first
     * copied to rollback, since it is about to be overwritten.
     */
    private static String install(String pkg, String versionName, File files, String conflictSha) throws Exception {
        Inspection in = inspect(pkg, versionName, files);
        if (refused(in)) return in.text;
        if (in.state.equals("conflict")) {
            if (conflictSha == null) return "检测到同位置覆盖冲突，请先确认备份整理。\n" + in.text;
            // A different hash means the file changed since the user confirmed, so nothing is
            // replaced.
            if (!conflictSha.equals(in.sha)) throw new IOException("冲突文件已变化，请重新检查后再确认");
        } else if (in.state.equals("unknown")) {
            return "无法识别当前资源包，未安装。\n" + in.text;
        }
        String coreSha = in.spec.sha256;
        File candidate = device(HELPER + "/current/candidate.__data");
        // The staged candidate must be UnityFS and match the spec's core hash, checked even when
        // the core is already installed.
        if (!candidate.isFile() || !CacheConflict.isUnityFs(candidate) || !CacheConflict.hash(candidate).equals(coreSha)) {
            throw new IOException("星枢核心运行包校验失败，未安装");
        }
        File rollback = rollbackFile(pkg, versionName);
        boolean kept = CacheConflict.replaceable(in.bundle, rollback, in.vanillaSha);
        if (!kept) {
            // In vanilla state the live bundle is itself the vanilla copy; otherwise the staged
            // vanilla file is used, and either counts only if it hashes to the expected vanilla
            // hash.
            File source = in.state.equals("vanilla") ? in.bundle : device(HELPER + "/current/vanilla.__data");
            if (source.isFile() && CacheConflict.hash(source).equals(in.vanillaSha)) {
                copyVerified(source, rollback, in.vanillaSha);
                kept = true;
            }
        }
        StringBuilder text = new StringBuilder();
        // Conflict files are archived before the bundle is overwritten, so the replaced files
        // remain in the helper folder.
        if (in.state.equals("conflict")) {
            File conflictRoot = device(HELPER + "/" + pkg);
            CacheConflict.archive(in.bundle, conflictRoot, in.sha);
            CacheConflict.archiveAndDeleteCompanions(files, CacheConflict.findCompanions(files, in.bundle), conflictRoot);
            text.append("原冲突文件已备份到 ").append(HELPER).append('/').append(pkg).append("/conflicts/").append(in.sha).append('\n');
        }
        // When already installed the write is skipped and the report says the check passed.
        if (!in.state.equals("installed")) copyVerified(candidate, in.bundle, coreSha);
        text.append(in.state.equals("installed") ? "星枢核心 " + in.spec.version + " 已安装，校验通过"
                : "星枢核心 " + in.spec.version + " 已安装到 " + GamePackageCatalog.channel(pkg)[1] + "（" + versionName + "）");
        // Without a verified backup, a later restore needs a staged vanilla file.
        if (!kept) text.append("\n未保留原版备份：恢复原版时需要提供原版资源文件");
        return text.toString();
    }

    /**
     * Prefers the per-version rollback copy and falls back to the staged vanilla file; each is
     * used only if it hashes to the spec's vanilla hash.
     */
    private static String restore(String pkg, String versionName, File files) throws Exception {
        Inspection in = inspect(pkg, versionName, files);
        if (refused(in)) return in.text;
        // A null bundle means the catalog lookup failed, and problem carries that error.
        if (in.bundle == null) throw new IOException("无法定位游戏资源包：" + in.problem);
        if (in.state.equals("vanilla")) return "当前已是原版，无需恢复";
        File source = rollbackFile(pkg, versionName);
        if (!source.isFile() || !CacheConflict.hash(source).equals(in.vanillaSha)) {
            source = device(HELPER + "/current/vanilla.__data");
            if (!source.isFile() || !CacheConflict.hash(source).equals(in.vanillaSha)) {
                throw new IOException("缺少已校验的原版备份，无法恢复");
            }
        }
        // Only the bundle itself is archived here; companion files stay in place.
        if (in.state.equals("conflict")) CacheConflict.archive(in.bundle, device(HELPER + "/" + pkg), in.sha);
        copyVerified(source, in.bundle, in.vanillaSha);
        return "已将 " + GamePackageCatalog.channel(pkg)[1] + "（" + versionName + "）恢复为原版";
    }

    /**
     * One backup per package and game version, rollback/<pkg>/<versionName>.__data, so a copy
     * taken for one game version is never used for another.
     */
    private static File rollbackFile(String pkg, String versionName) {
        return device(HELPER + "/rollback/" + pkg + "/" + versionName + ".__data");
    }

    /** Copies to a temp file beside the target, checks its SHA-256, renames it over the target and checks again. */
    private static void copyVerified(File source, File target, String sha) throws Exception {
        File temp = new File(makeParent(target), target.getName() + ".weltevio-tmp");
        Files.copy(source.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Forces the temp file's data to storage before it is hashed and renamed.
        try (FileChannel channel = FileChannel.open(temp.toPath(), StandardOpenOption.WRITE)) {
            channel.force(true);
        }
        // A bad copy is deleted and the target is left as it was.
        if (!CacheConflict.hash(temp).equals(sha)) {
            Files.deleteIfExists(temp.toPath());
            throw new IOException("写入校验失败：" + target.getName());
        }
        // ATOMIC_MOVE replaces the target in one step, so readers see the old file or the new one.
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // Hashing again after the move confirms the bytes now at the target path.
        if (!CacheConflict.hash(target).equals(sha)) throw new IOException("替换后校验失败：" + target.getName());
    }

    // ---- mods and official modules ----

    private static String listMods(File files) throws Exception {
        // Mod folders without a readable mod.json are skipped. declaredCount counts the string
        // entries in files; presentCount counts those that are regular files inside the mod folder
        // after links and ".." are resolved, so "../x" is declared but never present.
        List<Object> mods = new ArrayList<>();
        for (File dir : dirs(new File(files, "WelteVio/mods"))) {
            Map<String, Object> meta = readJson(new File(dir, "mod.json"));
            if (meta == null) continue;
            int declared = 0;
            int present = 0;
            Object listed = meta.get("files");
            if (listed instanceof List) {
                // The trailing separator stops a sibling such as mods/ab from passing as inside
                // mods/a.
                String prefix = dir.getCanonicalPath() + File.separator;
                for (Object path : (List<?>) listed) {
                    if (!(path instanceof String)) continue;
                    declared++;
                    File file = new File(dir, (String) path);
                    if (file.isFile() && file.getCanonicalPath().startsWith(prefix)) present++;
                }
            }
            String name = MiniJson.stringField(meta, "name");
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", dir.getName());
            entry.put("name", name.isEmpty() ? dir.getName() : name);
            entry.put("version", MiniJson.stringField(meta, "version"));
            entry.put("sha256", MiniJson.stringField(meta, "sha256"));
            entry.put("installKind", MiniJson.stringField(meta, "installKind"));
            entry.put("declaredCount", declared);
            entry.put("presentCount", present);
            mods.add(entry);
        }
        List<Object> modules = new ArrayList<>();
        for (File dir : dirs(new File(files, "WelteVio/modules"))) {
            Map<String, Object> meta = readJson(new File(dir, "module.json"));
            if (meta == null) continue;
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", dir.getName());
            // Only a literal true counts as enabled; a missing or non-boolean value reads as
            // disabled.
            entry.put("enabled", Boolean.TRUE.equals(meta.get("enabled")));
            modules.add(entry);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("mods", mods);
        root.put("officialModules", modules);
        return MiniJson.toJson(root);
    }

    private static String installMod(File files, String id) throws Exception {
        // Unpacks the staged mod.zip into a dot-prefixed staging folder, rewrites its mod.json
        // with the id, the archive hash and a default installKind, then renames it to the id's
        // folder; dirs() skips dot-prefixed names, so the staging folder never lists as a mod.
        File zipFile = device(HELPER + "/current/mod.zip");
        if (!zipFile.isFile()) throw new IOException("缺少待安装的 Mod 压缩包");
        File modsDir = new File(files, "WelteVio/mods");
        Map<String, Object> meta;
        File staging;
        try (ZipFile zip = new ZipFile(zipFile)) {
            ZipEntry metaEntry = zip.getEntry("mod.json");
            if (metaEntry == null) throw new IOException("模组压缩包缺少 mod.json");
            try (InputStream input = zip.getInputStream(metaEntry)) {
                meta = MiniJson.parseObject(new String(readAll(input), StandardCharsets.UTF_8));
            }
            if (id.isEmpty()) id = MiniJson.stringField(meta, "id");
            // Checked after the mod.json fallback, so an id taken from the archive gets the same
            // check as one from the caller.
            if (!id.matches(SAFE_MOD_ID)) throw new IllegalArgumentException("模组标识无效");
            staging = new File(modsDir, ".staging-" + id);
            // Clears what an earlier failed attempt left behind.
            deleteTree(staging);
            String prefix = staging.getCanonicalPath() + File.separator;
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File out = new File(staging, entry.getName());
                // Every entry, directories included, must resolve inside staging; a single
                // escaping entry discards the whole staging folder.
                if (!out.getCanonicalPath().startsWith(prefix)) {
                    deleteTree(staging);
                    throw new IOException("模组压缩包含有越界路径：" + entry.getName());
                }
                if (entry.isDirectory()) continue;
                makeParent(out);
                try (InputStream input = zip.getInputStream(entry)) {
                    Files.copy(input, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        meta.put("id", id);
        // The recorded hash covers the whole archive, not mod.json.
        meta.put("sha256", CacheConflict.hash(zipFile));
        if (MiniJson.stringField(meta, "installKind").isEmpty()) meta.put("installKind", "modimg");
        writeText(new File(staging, "mod.json"), MiniJson.toJson(meta));
        File target = new File(modsDir, id);
        // renameTo needs the target gone, so any installed folder for this id is deleted first.
        deleteTree(target);
        if (!staging.renameTo(target)) throw new IOException("无法写入模组目录");
        String name = MiniJson.stringField(meta, "name");
        return "已安装模组 " + (name.isEmpty() ? id : name) + " " + MiniJson.stringField(meta, "version");
    }

    private static String removeMod(File files, String id) throws Exception {
        // The id is checked before it is joined into a path, so it stays a single folder name
        // under mods.
        if (!id.matches(SAFE_MOD_ID)) throw new IllegalArgumentException("模组标识无效");
        File dir = new File(files, "WelteVio/mods/" + id);
        if (!dir.isDirectory()) throw new IOException("未找到已安装的模组：" + id);
        deleteTree(dir);
        return "已卸载模组 " + id;
    }

    private static String setOfficialModules(File files, String action, String csv) throws Exception {
        // Applies one action to each comma-separated id; ids the catalog rejects are skipped
        // silently. enable and disable rewrite module.json and keep its other fields; e.g.
        // "disable" with "a,b" where only a has a module.json reports 1.
        List<String> actions = Arrays.asList("enable", "disable", "remove");
        if (!actions.contains(action)) throw new IllegalArgumentException("官方模块参数无效");
        OfficialModulesCatalog catalog = OfficialModulesCatalog.INSTANCE;
        int changed = 0;
        for (String id : csv.split(",")) {
            // An empty list still yields one empty id, which this check has to handle.
            if (!catalog.isSafeId(id)) continue;
            File dir = new File(files, "WelteVio/modules/" + id);
            if (action.equals("remove")) {
                // remove counts a module only if its folder existed.
                if (dir.exists()) changed++;
                deleteTree(dir);
                continue;
            }
            File metaFile = new File(dir, "module.json");
            Map<String, Object> meta = readJson(metaFile);
            if (meta == null) {
                // Only an official module may be set up by enabling it; nothing else is created.
                if (!action.equals("enable") || !catalog.getCANONICAL_IDS().contains(id)) continue;
                meta = new LinkedHashMap<>();
            }
            meta.put("id", id);
            meta.put("enabled", action.equals("enable"));
            writeText(metaFile, MiniJson.toJson(meta));
            changed++;
        }
        return "已" + (action.equals("enable") ? "启用" : action.equals("disable") ? "停用" : "移除")
                + " " + changed + " 个官方模块";
    }

    // ---- files ----

    private static List<File> dirs(File parent) {
        // Skips dot-prefixed folders such as mod staging; a missing parent gives an empty list,
        // and results are sorted by path.
        File[] children = parent.listFiles(file -> file.isDirectory() && !file.getName().startsWith("."));
        List<File> list = children == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(children));
        Collections.sort(list);
        return list;
    }

    private static Map<String, Object> readJson(File file) {
        try {
            // A missing file, or a read or parse failure thrown as IOException, reads as null, so
            // callers skip that folder.
            return file.isFile() ? MiniJson.parseObject(readText(file)) : null;
        } catch (IOException error) {
            return null;
        }
    }

    static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static File makeParent(File file) throws IOException {
        // Returns the parent so callers can place a temp file beside the target; the error names
        // only the folder's last segment.
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("无法创建目录：" + parent.getName());
        return parent;
    }

    static void writeText(File target, String text) throws IOException {
        // Writes a sibling temp file and renames it atomically over target, so readers see the old
        // text or the new, never a partial write.
        File temp = new File(makeParent(target), target.getName() + ".weltevio-tmp");
        Files.write(temp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Deletes a file or folder tree; links are removed, never followed. */
    private static void deleteTree(File file) throws IOException {
        // Links are not descended into, so only this tree's own entries are deleted.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) deleteTree(child);
        }
        // deleteIfExists removes a link itself rather than its target, and an absent path is no
        // error, so deleting a missing tree does nothing.
        Files.deleteIfExists(file.toPath());
    }
}
