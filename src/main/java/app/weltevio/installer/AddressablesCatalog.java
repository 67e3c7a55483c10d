/*
 * Reads a Unity Addressables compact catalog and works out where one managed runtime bundle sits
 * under com.unity.addressables/AssetBundles. managedBundleId loads the JSON, decodes the Base64
 * key, bucket and entry tables, and finds the single bucket whose key is the runtime assembly
 * name. It then walks that entry's dependencies to collect bundle ids.
 * resolveManagedRuntimeRelativePath turns that id into a relative path, first checking the real
 * directory tree and then falling back to a preferred or conventional bucket. Any layout it cannot
 * confirm raises IOException.
 */
package app.weltevio.installer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unity Addressables compact catalog 的只读解析器。
 *
 * 该实现严格锁定当前目标包的二进制布局：解析失败时抛出 IOException，
 * 绝不退化为“第一个 bundle”。
 */
final class AddressablesCatalog {
    /**
     * Caps the catalog at 32 MiB, checked both against the file length and while reading, since
     * the length can change after the first check.
     */
    private static final int MAX_CATALOG_BYTES = 32 * 1024 * 1024;
    /**
     * Upper bound on the entry count, bucket count and per-bucket index counts, so malformed
     * counts fail before large arrays are allocated.
     */
    private static final int MAX_TABLE_COUNT = 200_000;
    /**
     * Most distinct entries the dependency walk may visit before it gives up.
     */
    private static final int MAX_VISITED = 256;

    /**
     * Only these top-level catalog fields are requested from the JSON parser.
     */
    private static final Set<String> WANTED_KEYS = new HashSet<>(Arrays.asList(
            "m_KeyDataString",
            "m_BucketDataString",
            "m_EntryDataString",
            "m_InternalIds"));

    /**
     * Matches an internal id that is exactly the web-server path placeholder, a slash or
     * backslash, 32 lowercase hex characters and ".bundle". Group 1 captures the hex id.
     */
    private static final Pattern BUNDLE_LOC_PATTERN = Pattern.compile(
            "\\{App\\.WebServerConfig\\.Path\\}[\\\\/]([0-9a-f]{32})\\.bundle");

    private AddressablesCatalog() {
    }

    /**
     * Without a root directory, the result is always the conventional two-character bucket path.
     */
    static String resolveManagedRuntimeRelativePath(File catalogFile) throws IOException {
        return relativeBundlePath(managedBundleId(catalogFile));
    }

    /**
     * Delegates with a fixed default preferred path, whose bucket is used only when several
     * buckets hold the bundle or none exist on disk.
     */
    static String resolveManagedRuntimeRelativePath(File root, File catalogFile) throws IOException {
        return resolveManagedRuntimeRelativePath(root, catalogFile,
                "com.unity.addressables/AssetBundles/4da1f23c112208b0f8df2a1327b4e4ce/f34d1f473cc7580b5d29def0211599a4/__data");
    }

    /**
     * 解析托管运行时资源包在版本目录中的真实相对路径。
     */
    static String resolveManagedRuntimeRelativePath(File root, File catalogFile,
                                                    String preferredPath) throws IOException {
        // Parsed first, so an unreadable catalog fails before any directory is scanned.
        String bundleId = managedBundleId(catalogFile);
        String preferredBucket = extractAssetBundleBucket(preferredPath);
        File bundlesRoot = root == null
                ? null
                : new File(root, "com.unity.addressables/AssetBundles");
        if (bundlesRoot != null && bundlesRoot.isDirectory()) {
            File[] entries = bundlesRoot.listFiles();
            if (entries != null) {
                // The trailing separator stops a sibling directory whose name merely starts with
                // "AssetBundles" from passing the prefix test.
                String canonicalPrefix = bundlesRoot.getCanonicalPath() + File.separator;
                List<String> matches = new ArrayList<>();
                Map<String, Long> newestByBucket = new HashMap<>();
                for (File entry : entries) {
                    if (entry == null || !entry.isDirectory() || !isSafeBucketName(entry.getName())) {
                        continue;
                    }
                    File candidate = new File(new File(entry, bundleId), "__data");
                    if (!candidate.isFile()) continue;
                    // Drops candidates whose resolved path leaves the AssetBundles directory, for
                    // example through a symbolic link.
                    if (!candidate.getCanonicalPath().startsWith(canonicalPrefix)) continue;
                    matches.add(entry.getName());
                    newestByBucket.put(entry.getName(), candidate.lastModified());
                }

                // A single bucket holding the bundle wins outright, even over the preferred
                // bucket.
                if (matches.size() == 1) {
                    return "com.unity.addressables/AssetBundles/"
                            + matches.get(0) + "/" + bundleId + "/__data";
                }
                if (matches.size() > 1) {
                    if (preferredBucket != null && matches.contains(preferredBucket)) {
                        return "com.unity.addressables/AssetBundles/"
                                + preferredBucket + "/" + bundleId + "/__data";
                    }
                    // Conventional bucket is the first two characters of the id, e.g. id "ab12…"
                    // gives bucket "ab".
                    String conventionalBucket = bundleId.substring(0, 2);
                    if (matches.contains(conventionalBucket)) {
                        return "com.unity.addressables/AssetBundles/"
                                + conventionalBucket + "/" + bundleId + "/__data";
                    }
                    // Newest __data first by lastModified, with ties broken by bucket name, so the
                    // choice does not depend on listFiles order.
                    Collections.sort(matches, (left, right) -> {
                        int byTime = Long.compare(newestByBucket.get(right), newestByBucket.get(left));
                        return byTime != 0 ? byTime : left.compareTo(right);
                    });
                    return "com.unity.addressables/AssetBundles/"
                            + matches.get(0) + "/" + bundleId + "/__data";
                }

                // Reached only when no bucket directory holds the bundle. It tries
                // AssetBundles/<id>/__data with no bucket level.
                File singleLevel = new File(new File(bundlesRoot, bundleId), "__data");
                if (singleLevel.isFile()
                        && singleLevel.getCanonicalPath().startsWith(canonicalPrefix)) {
                    return "com.unity.addressables/AssetBundles/" + bundleId + "/__data";
                }
            }
        }

        // Nothing usable on disk, so the path is built from the preferred bucket or the
        // conventional one without checking that it exists.
        if (preferredBucket != null) {
            return "com.unity.addressables/AssetBundles/"
                    + preferredBucket + "/" + bundleId + "/__data";
        }
        return relativeBundlePath(bundleId);
    }

    /**
     * Returns the bucket only for the exact shape prefix/bucket/bundle/__data. Given
     * ".../AssetBundles/ab/xyz/__data", middle is "ab/xyz" and the result is "ab". An extra level
     * such as "ab/c/d", or an empty bucket or bundle part, yields null.
     */
    static String extractAssetBundleBucket(String relativePath) {
        if (relativePath == null) return null;
        String prefix = "com.unity.addressables/AssetBundles/";
        String suffix = "/__data";
        if (!relativePath.startsWith(prefix) || !relativePath.endsWith(suffix)) {
            return null;
        }
        String middle = relativePath.substring(
                prefix.length(), relativePath.length() - suffix.length());
        int slash = middle.indexOf('/');
        if (slash <= 0) return null;
        String bucket = middle.substring(0, slash);
        String bundleAndExtra = middle.substring(slash + 1);
        if (bundleAndExtra.indexOf('/') >= 0 || bundleAndExtra.isEmpty()) return null;
        return isSafeBucketName(bucket) ? bucket : null;
    }

    /**
     * Letters, digits, dot, underscore and hyphen only, and not "." or "..", so the name cannot
     * step out of its parent directory.
     */
    private static boolean isSafeBucketName(String value) {
        return value != null
                && !value.equals(".")
                && !value.equals("..")
                && value.matches("[A-Za-z0-9._-]+");
    }

    /**
     * Rejects anything other than 32 lowercase hex characters before using its first two
     * characters as the bucket.
     */
    static String relativeBundlePath(String bundleId) throws IOException {
        if (bundleId == null || !bundleId.matches("[0-9a-f]{32}")) {
            throw new IOException("非法的资源包标识");
        }
        return "com.unity.addressables/AssetBundles/"
                + bundleId.substring(0, 2) + "/" + bundleId + "/__data";
    }

    static String managedBundleId(File catalogFile) throws IOException {
        if (catalogFile == null || !catalogFile.isFile()) {
            throw new IOException("缺少游戏资源清单 " + (catalogFile == null ? "catalog.json" : catalogFile.getName()));
        }
        if (catalogFile.length() > MAX_CATALOG_BYTES) {
            throw new IOException("资源清单体积异常，超过安全限制");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(
                (int) Math.min(catalogFile.length(), 1024L * 1024L));
        try (FileInputStream input = new FileInputStream(catalogFile)) {
            byte[] buffer = new byte[65536];
            int total = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                total += read;
                if (total > MAX_CATALOG_BYTES) {
                    throw new IOException("资源清单体积异常，超过安全限制");
                }
                bytes.write(buffer, 0, read);
            }
        }
        String json = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return managedBundleId(MiniJson.parseObjectFields(json, WANTED_KEYS));
    }

    /**
     * Map variant does the table work. Every structural mismatch throws rather than guessing.
     */
    static String managedBundleId(Map<String, Object> fields) throws IOException {
        if (fields == null) throw new IOException("资源清单为空");
        byte[] keys = decodeBase64Field(fields, "m_KeyDataString");
        byte[] buckets = decodeBase64Field(fields, "m_BucketDataString");
        byte[] entries = decodeBase64Field(fields, "m_EntryDataString");
        Object internalIdsValue = fields.get("m_InternalIds");
        if (!(internalIdsValue instanceof List)) {
            throw new IOException("资源清单缺少内部路径列表");
        }

        List<?> rawIds = (List<?>) internalIdsValue;
        List<String> internalIds = new ArrayList<>(rawIds.size());
        for (Object value : rawIds) {
            if (!(value instanceof String)) {
                throw new IOException("资源清单内部路径项格式无效");
            }
            internalIds.add((String) value);
        }

        // Entry table is a 4-byte count followed by 28-byte records, and its length must match
        // exactly. For 3 entries it must be 4 + 84 = 88 bytes.
        int entryCount = readInt(entries, 0);
        if (entryCount <= 0 || entryCount > MAX_TABLE_COUNT || entries.length != 4 + entryCount * 28) {
            throw new IOException("资源条目表结构无效");
        }

        int cursor = 0;
        // Bucket table is a count, then for each bucket a key offset, an index count and that many
        // entry indexes. One bucket with two indexes takes 4 + 8 + 8 = 20 bytes.
        int bucketCount = readInt(buckets, cursor);
        cursor += 4;
        if (bucketCount <= 0 || bucketCount > MAX_TABLE_COUNT) {
            throw new IOException("资源桶数量无效");
        }

        List<Bucket> parsedBuckets = new ArrayList<>(bucketCount);
        Bucket runtimeBucket = null;
        for (int i = 0; i < bucketCount; i++) {
            int keyOffset = readInt(buckets, cursor);
            int indexCount = readInt(buckets, cursor + 4);
            cursor += 8;
            if (indexCount < 0 || indexCount > MAX_TABLE_COUNT
                    || cursor + indexCount * 4L > buckets.length) {
                throw new IOException("资源桶索引范围越界");
            }
            int[] indexes = new int[indexCount];
            for (int j = 0; j < indexCount; j++) {
                int entryIndex = readInt(buckets, cursor + j * 4);
                if (entryIndex < 0 || entryIndex >= entryCount) {
                    throw new IOException("资源条目索引越界");
                }
                indexes[j] = entryIndex;
            }
            cursor += indexCount * 4;

            String key = null;
            if (keyOffset < 0 || keyOffset >= keys.length) {
                throw new IOException("资源键偏移越界");
            }
            // 类型字节 0 表示后跟 4 字节长度的 ASCII 字符串键
            if ((keys[keyOffset] & 0xff) == 0) {
                int length = readInt(keys, keyOffset + 1);
                int start = keyOffset + 5;
                if (length < 0 || start + (long) length > keys.length) {
                    throw new IOException("资源键字符串越界");
                }
                key = new String(keys, start, length, StandardCharsets.US_ASCII);
            }
            Bucket bucket = new Bucket(key, indexes);
            parsedBuckets.add(bucket);
            // The runtime key may appear only once across all buckets.
            if ("AstralParty.Runtime.dll".equals(key)) {
                if (runtimeBucket != null) {
                    throw new IOException("资源清单存在重复的运行时条目");
                }
                runtimeBucket = bucket;
            }
        }
        // Every byte must belong to a parsed bucket, which confirms the assumed layout.
        if (cursor != buckets.length) {
            throw new IOException("资源桶存在未解析尾随字节");
        }
        // The runtime bucket must point at exactly one entry, which starts the walk.
        if (runtimeBucket == null || runtimeBucket.indexes.length != 1) {
            throw new IOException("未找到唯一的 AstralParty.Runtime.dll 资源入口");
        }

        Set<String> bundleIds = new HashSet<>();
        Set<Integer> visited = new HashSet<>();
        Deque<Integer> stack = new ArrayDeque<>();
        stack.add(runtimeBucket.indexes[0]);
        // Depth-first walk over dependency buckets. The visited set stops cycles and repeated
        // entries from being processed twice.
        while (!stack.isEmpty()) {
            int entryIndex = stack.pop();
            if (!visited.add(entryIndex)) continue;
            if (visited.size() > MAX_VISITED) {
                throw new IOException("运行时资源依赖链过长");
            }
            // Reads ints at entryIndex*28+4 and entryIndex*28+12. For entry 3 these are bytes 88
            // and 96 of the entry table.
            int base = entryIndex * 28;
            int internalIdIndex = readInt(entries, base + 4);
            int dependencyBucketIndex = readInt(entries, base + 12);
            if (internalIdIndex < 0 || internalIdIndex >= internalIds.size()) {
                throw new IOException("内部资源路径索引越界");
            }
            String internalId = internalIds.get(internalIdIndex);
            Matcher matcher = BUNDLE_LOC_PATTERN.matcher(internalId);
            // Internal ids that do not match the bundle pattern are skipped without error.
            if (matcher.matches()) bundleIds.add(matcher.group(1));
            // A value of -1 means the entry has no dependency bucket.
            if (dependencyBucketIndex != -1) {
                if (dependencyBucketIndex < 0 || dependencyBucketIndex >= parsedBuckets.size()) {
                    throw new IOException("依赖资源桶索引越界");
                }
                for (int dependencyEntry : parsedBuckets.get(dependencyBucketIndex).indexes) {
                    stack.push(dependencyEntry);
                }
            }
        }

        // Zero or several distinct bundle ids both fail, and the count is included in the message.
        if (bundleIds.size() != 1) {
            throw new IOException("未能确定唯一的受控运行时资源包（数量=" + bundleIds.size() + "）");
        }
        return bundleIds.iterator().next();
    }

    /**
     * A missing field, a non-string value or invalid Base64 each become an IOException naming the
     * field.
     */
    private static byte[] decodeBase64Field(Map<String, Object> fields, String name) throws IOException {
        Object value = fields.get(name);
        if (!(value instanceof String)) {
            throw new IOException("资源清单缺少字段 " + name);
        }
        try {
            return Base64.getDecoder().decode((String) value);
        } catch (IllegalArgumentException error) {
            throw new IOException("资源清单字段 Base64 解码失败: " + name, error);
        }
    }

    /**
     * Reads a little-endian int after checking that all four bytes lie inside the array.
     */
    private static int readInt(byte[] bytes, int offset) throws IOException {
        if (bytes == null || offset < 0 || offset + 4 > bytes.length) {
            throw new IOException("资源清单整型表越界");
        }
        return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * One parsed bucket, holding its decoded string key (null for non-string keys) and its
     * validated entry indexes.
     */
    private static final class Bucket {
        final String key;
        final int[] indexes;

        Bucket(String key, int[] indexes) {
            this.key = key;
            this.indexes = indexes;
        }
    }
}
