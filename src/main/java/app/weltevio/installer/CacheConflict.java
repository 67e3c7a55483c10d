/*
 * Decides whether a cache file at an install target may be replaced, finds companion files near
 * it, labels it, and archives verified copies before anything is removed. The replaceable checks
 * compare a rollback file's SHA-256 with an expected value and require the existing file to carry
 * a UnityFS header. findCompanions collects files from fixed relative paths; identifyPlugin and
 * archiveAndDeleteCompanions take that list. archive copies the conflict file into
 * conflicts/<sha>, and archiveAndDeleteCompanions copies, verifies and then deletes each
 * companion, recording it in companions.properties. Every hash comparison uses the 64-character
 * lowercase hex string from hash.
 */
package app.weltevio.installer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

final class CacheConflict {
    private static final String APX_CUBISM = "Plugins/x86_64/Live2DCubismCore.dll";
    private static final String APX_EXTRA_INFO =
            "com.unity.addressables/AssetBundles/be8a6f7fa87357b26096b5a0ada25e0b/b7a6b1b538aa75bef22b9d95f0ff93bf/__info";
    private static final String APX_LEGACY_DATA =
            "com.unity.addressables/AssetBundles/4da1f23c112208b0f8df2a1327b4e4ce/3c7700aa58877b365d45231b1225fcbb/__data";
    private static final String APX_LEGACY_INFO =
            "com.unity.addressables/AssetBundles/4da1f23c112208b0f8df2a1327b4e4ce/3c7700aa58877b365d45231b1225fcbb/__info";
    private static final String[] APX_COMPANION_PATHS = {
        "runtime_dependencies.json",
        "apx_modern_assist_ui.bundle",
        "dependence/apx_modern_assist_ui.bundle",
        "Plugins/x86_64/APXLive2DBridge.dll",
        "com.unity.addressables/AssetBundles/be8a6f7fa87357b26096b5a0ada25e0b/b7a6b1b538aa75bef22b9d95f0ff93bf/__data"
    };

    /**
     * Only a 64-character lowercase hex value passes, because hash emits lowercase, so an
     * uppercase digest would never match. The short-circuit order means the rollback is hashed
     * only after the format and file checks pass, and the header is read last.
     */
    static boolean replaceable(File existing, File rollback, String expectedSha) throws Exception {
        return expectedSha != null
                && expectedSha.matches("[a-f0-9]{64}")
                && rollback.isFile()
                && hash(rollback).equals(expectedSha)
                && isUnityFs(existing);
    }

    /**
     * If either activeSha or targetSha is null, the fallback is skipped and only the rollback
     * check can succeed.
     */
    static boolean replaceableTarget(File existing, File rollback, String expectedSha,
                                     String activeSha, String targetSha) throws Exception {
        if (replaceable(existing, rollback, expectedSha)) return true;
        // Matching active and target hashes only require the existing file to be a UnityFS container.
        if (activeSha != null && targetSha != null && activeSha.equals(targetSha)) {
            return isUnityFs(existing);
        }
        return false;
    }

    static boolean isUnityFs(File file) throws Exception {
        // Files under 128 bytes or over 64 MiB are rejected without being opened, and the 128-byte
        // minimum guarantees readFully can fill the 8-byte header.
        if (file == null || !file.isFile() || file.length() < 128 || file.length() > 64 * 1024 * 1024) {
            return false;
        }
        byte[] header = new byte[8];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(header);
        }
        // The eight bytes are the ASCII text UnityFS followed by a zero byte.
        return Arrays.equals(header, new byte[]{'U', 'n', 'i', 't', 'y', 'F', 'S', 0});
    }

    /**
     * An empty list is returned for a missing cache directory. The conflict file is excluded by
     * canonical path, so a different spelling of the same path still matches it.
     */
    static List<File> findCompanions(File cacheDir, File conflictFile) {
        List<File> result = new ArrayList<>();
        if (cacheDir == null || !cacheDir.isDirectory()) return result;
        String conflictPath = safeCanonical(conflictFile);
        for (String relativePath : APX_COMPANION_PATHS) {
            File candidate = new File(cacheDir, relativePath);
            if (candidate.isFile() && !safeCanonical(candidate).equals(conflictPath)) result.add(candidate);
        }
        // The last entry of the fixed list is the primary data file, and its info file is added
        // whenever it exists, even when the data file itself is the excluded conflict.
        File primary = new File(cacheDir, APX_COMPANION_PATHS[APX_COMPANION_PATHS.length - 1]);
        if (primary.isFile()) {
            File extraInfo = new File(cacheDir, APX_EXTRA_INFO);
            if (extraInfo.isFile()) result.add(extraInfo);
        }
        File legacyData = new File(cacheDir, APX_LEGACY_DATA);
        // The legacy info file is only added alongside its data file, never on its own.
        if (legacyData.isFile() && !safeCanonical(legacyData).equals(conflictPath)) {
            result.add(legacyData);
            File legacyInfo = new File(cacheDir, APX_LEGACY_INFO);
            if (legacyInfo.isFile()) result.add(legacyInfo);
        }
        // The shared plugin is only counted when something else was found, so it alone never makes
        // a companion list.
        if (!result.isEmpty()) {
            File cubism = new File(cacheDir, APX_CUBISM);
            if (cubism.isFile()) result.add(cubism);
        }
        return result;
    }

    static String identifyPlugin(File conflictFile, List<File> companions) {
        // Any companion at all is enough for the APX label, and then the file is not read.
        if (companions != null && !companions.isEmpty()) return "APX 插件";
        try {
            if (conflictFile == null
                    || !conflictFile.isFile()
                    || conflictFile.length() > 32 * 1024 * 1024) {
                return "同定位覆盖插件 / MOD";
            }
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            try (InputStream input = new FileInputStream(conflictFile)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) collected.write(buffer, 0, read);
            }
            // Decoding as US-ASCII lets only plain ASCII bytes form the lower-cased markers, so
            // the search also works inside binary content.
            String text = new String(collected.toByteArray(), StandardCharsets.US_ASCII)
                    .toLowerCase(Locale.ROOT);
            if (text.contains("apxlive2d")
                    || text.contains("apx_modern_assist_ui")
                    || text.contains("apx.runtime")) {
                return "APX 插件";
            }
        } catch (Exception ignored) {
            // Read errors fall back to the generic label.
        }
        return "同定位覆盖插件 / MOD";
    }

    static File archive(File existing, File conflictRoot, String sha) throws Exception {
        // A null sha is not caught here, so callers must pass a value.
        if (!sha.matches("[a-f0-9]{64}")) throw new IOException("冲突文件校验值无效");
        // The backup directory is keyed by content hash, so the same bytes archived twice share
        // one backup.
        File backupDir = new File(conflictRoot, "conflicts/" + sha);
        if (!backupDir.isDirectory() && !backupDir.mkdirs()) {
            throw new IOException("无法创建冲突备份目录");
        }
        File backup = new File(backupDir, "before.__data");
        if (!backup.exists()) {
            // Copying to a staging name and renaming after verification means before.__data never
            // holds a partial or mismatched copy.
            File temporary = new File(backupDir, "before.staging");
            try (InputStream input = new FileInputStream(existing);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                output.getFD().sync();
            }
            if (!hash(temporary).equals(sha)) {
                temporary.delete();
                throw new IOException("冲突备份校验失败，未安装");
            }
            if (!temporary.renameTo(backup)) {
                throw new IOException("无法保存冲突备份，未安装");
            }
        }
        // This also re-checks a backup left by an earlier run, which the block above skipped.
        if (!hash(backup).equals(sha)) throw new IOException("已有冲突备份损坏，已停止");

        File metadata = new File(backupDir, "conflict.properties");
        // An existing metadata file is kept, so target and detectedAt describe the first
        // detection.
        if (!metadata.exists()) {
            Properties properties = new Properties();
            properties.setProperty("target", existing.getCanonicalPath());
            properties.setProperty("sha256", sha);
            properties.setProperty("detectedAt", Long.toString(System.currentTimeMillis()));
            properties.setProperty("kind", "pre-install-cache-at-same-path");
            try (FileOutputStream output = new FileOutputStream(metadata)) {
                properties.store(output, "WelteVio conflict backup");
                output.getFD().sync();
            }
        }
        return backup;
    }

    static void archiveAndDeleteCompanions(File cacheDir, List<File> companions, File conflictRoot)
            throws Exception {
        if (companions == null || companions.isEmpty()) return;
        // The trailing separator stops a sibling such as cache2/x from matching the prefix of
        // cache; such files fall back to their bare name.
        String cachePrefix = cacheDir.getCanonicalPath() + File.separator;
        File companionRoot = new File(conflictRoot, "companions");
        Properties items = new Properties();
        int count = 0;
        try {
            for (File companion : companions) {
                if (!companion.isFile()) continue;
                String canonical = companion.getCanonicalPath();
                String relative = canonical.startsWith(cachePrefix)
                        ? canonical.substring(cachePrefix.length())
                        : companion.getName();
                // The hash is taken from the original before copying, so the backup is verified
                // against the source bytes.
                String sha = hash(companion);
                File backup = new File(companionRoot, relative);
                File parent = backup.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("无法创建冲突插件备份目录");
                }
                try (InputStream input = new FileInputStream(companion);
                     FileOutputStream output = new FileOutputStream(backup)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    output.getFD().sync();
                }
                if (!hash(backup).equals(sha)) {
                    throw new IOException("冲突插件备份校验失败：" + relative);
                }
                // The entry is recorded before the delete, so a file whose delete fails is still
                // listed with its backup.
                items.setProperty("item." + count + ".path", relative);
                items.setProperty("item." + count + ".sha256", sha);
                count++;
                if (!companion.delete()) {
                    throw new IOException("无法删除已冲突插件文件：" + relative);
                }
            }
        } finally {
            // Written even when a later companion fails, so deleted ones keep their record.
            // Non-files are skipped without using an index, so items run 0 to count-1.
            items.setProperty("count", Integer.toString(count));
            File metadata = new File(conflictRoot, "companions.properties");
            try (FileOutputStream output = new FileOutputStream(metadata)) {
                items.store(output, "WelteVio deleted conflict companions");
                output.getFD().sync();
            }
        }
    }

    /**
     * Falls back to the absolute path when canonical resolution throws, so path comparisons in
     * findCompanions never fail on I/O errors.
     */
    private static String safeCanonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Streams the file in 64 KiB blocks, so memory use does not grow with file size.
     */
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder();
        // Masking with 0xff turns the signed byte into 0 to 255, so -1 prints as ff; the result is
        // always 64 lowercase hex characters.
        for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
}
