/*
 * Loads the official workshop catalogue and turns it into WorkshopMod rows for the installer. The
 * flow runs as follows. fetchAndroidMods downloads the list once, and parseAllLiveModsFromList
 * builds rows straight from list items that are complete. Items that are Android candidates but
 * incomplete have their ids collected, and each one is resolved through a separate detail request.
 * Every URL that is fetched or stored as a download link must resolve under ORIGIN; anything else
 * is dropped. The combined rows are then ordered by sortLiveWorkshopMods. The client holds no
 * state between calls, and every request appends the same timestamp query so that no cached copy
 * is served.
 */
package app.weltevio.installer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Phone-first workshop listing. Items that the list alone cannot resolve are looked up one by one
 * at the official detail endpoint, up to a fixed number of candidates.
 */
final class AndroidWorkshopClient {
    /**
     * Every fetched and accepted URL is checked against this prefix, so it must not end in a
     * slash. The resolvers append paths that start with "/".
     */
    static final String ORIGIN = "https://" + PayloadDownloadManager.OFFICIAL_HOST;
    private static final int MAX_CANDIDATES = 48;
    /**
     * This is 4 MiB, or 4,194,304 bytes. httpGetJson stops with an IOException as soon as the
     * running total passes it.
     */
    private static final int MAX_API_BYTES = 4 * 1024 * 1024;

    /**
     * One catalogue row, built either from a list item or from a detail version. Every String
     * field is non-null after construction, so callers can call isEmpty() directly.
     */
    static final class WorkshopMod {
        final String id;
        final String slug;
        final String name;
        final String author;
        final String category;
        final String categoryLabel;
        final String description;
        final String versionId;
        final String version;
        final String versionTitle;
        final String fileName;
        final long sizeBytes;
        final String sha256;
        final String downloadUrl;
        final String platformLabel;
        final String installKind;
        final String targetInfo;
        final String notes;
        final long downloads;
        final String previewUrl;
        final boolean androidInstallable;
        final List<PlatformAccountClient.ReactionEntry> reactions;
        final int reactionTotal;

        /**
         * Shorter constructors delegate to the full one. Omitted arguments default to an empty
         * previewUrl, androidInstallable true, no reactions and a reaction total of 0.
         */
        WorkshopMod(String id, String slug, String name, String author, String category,
                    String categoryLabel, String description, String versionId, String version,
                    String versionTitle, String fileName, long sizeBytes, String sha256,
                    String downloadUrl, String platformLabel, String installKind,
                    String targetInfo, String notes, long downloads) {
            this(id, slug, name, author, category, categoryLabel, description, versionId,
                    version, versionTitle, fileName, sizeBytes, sha256, downloadUrl, platformLabel,
                    installKind, targetInfo, notes, downloads, "", true,
                    Collections.emptyList(), 0);
        }

        WorkshopMod(String id, String slug, String name, String author, String category,
                    String categoryLabel, String description, String versionId, String version,
                    String versionTitle, String fileName, long sizeBytes, String sha256,
                    String downloadUrl, String platformLabel, String installKind,
                    String targetInfo, String notes, long downloads, String previewUrl) {
            this(id, slug, name, author, category, categoryLabel, description, versionId, version,
                    versionTitle, fileName, sizeBytes, sha256, downloadUrl, platformLabel,
                    installKind, targetInfo, notes, downloads, previewUrl, true,
                    Collections.emptyList(), 0);
        }

        WorkshopMod(String id, String slug, String name, String author, String category,
                    String categoryLabel, String description, String versionId, String version,
                    String versionTitle, String fileName, long sizeBytes, String sha256,
                    String downloadUrl, String platformLabel, String installKind,
                    String targetInfo, String notes, long downloads, String previewUrl,
                    boolean androidInstallable) {
            this(id, slug, name, author, category, categoryLabel, description, versionId, version,
                    versionTitle, fileName, sizeBytes, sha256, downloadUrl, platformLabel,
                    installKind, targetInfo, notes, downloads, previewUrl, androidInstallable,
                    Collections.emptyList(), 0);
        }

        /**
         * Null strings become "". sha256 is lower-cased with Locale.ROOT so that comparisons do
         * not depend on case. A null platformLabel falls back to the PE label or the PC-only
         * label, depending on androidInstallable. The reactions list is stored by reference, and
         * reactionTotal is clamped to at least 0.
         */
        WorkshopMod(String id, String slug, String name, String author, String category,
                    String categoryLabel, String description, String versionId, String version,
                    String versionTitle, String fileName, long sizeBytes, String sha256,
                    String downloadUrl, String platformLabel, String installKind,
                    String targetInfo, String notes, long downloads, String previewUrl,
                    boolean androidInstallable, List<PlatformAccountClient.ReactionEntry> reactions,
                    int reactionTotal) {
            this.id = id == null ? "" : id;
            this.slug = slug == null ? "" : slug;
            this.name = name == null ? "" : name;
            this.author = author == null ? "" : author;
            this.category = category == null ? "" : category;
            this.categoryLabel = categoryLabel == null ? "" : categoryLabel;
            this.description = description == null ? "" : description;
            this.versionId = versionId == null ? "" : versionId;
            this.version = version == null ? "" : version;
            this.versionTitle = versionTitle == null ? "" : versionTitle;
            this.fileName = fileName == null ? "" : fileName;
            this.sizeBytes = sizeBytes;
            this.sha256 = sha256 == null ? "" : sha256.toLowerCase(Locale.ROOT);
            this.downloadUrl = downloadUrl == null ? "" : downloadUrl;
            this.platformLabel = platformLabel == null ? (androidInstallable ? "手机端 (PE)" : "仅 PC 端") : platformLabel;
            this.installKind = installKind == null ? "" : installKind;
            this.targetInfo = targetInfo == null ? "" : targetInfo;
            this.notes = notes == null ? "" : notes;
            this.downloads = downloads;
            this.previewUrl = previewUrl == null ? "" : previewUrl;
            this.androidInstallable = androidInstallable;
            this.reactions = reactions == null ? Collections.emptyList() : reactions;
            this.reactionTotal = Math.max(0, reactionTotal);
        }

        /**
         * Returns a copy that differs only in its reactions. The original stays unchanged because
         * every field is final.
         */
        WorkshopMod withReactions(List<PlatformAccountClient.ReactionEntry> reactions, int reactionTotal) {
            return new WorkshopMod(id, slug, name, author, category, categoryLabel, description,
                    versionId, version, versionTitle, fileName, sizeBytes, sha256, downloadUrl,
                    platformLabel, installKind, targetInfo, notes, downloads, previewUrl,
                    androidInstallable, reactions, reactionTotal);
        }

        boolean isXspkgModule() {
            return "xspkg".equalsIgnoreCase(installKind);
        }

        /**
         * Prefers the slug for the web page path and falls back to the id only when the slug is
         * "". After construction neither is null.
         */
        String webDetailUrl() {
            return ORIGIN + "/weltevio-hub/extensions/mods/" + (slug.isEmpty() ? id : slug);
        }
    }

    private AndroidWorkshopClient() {
    }

    /**
     * Only the list request can make this method throw. Failures on single detail requests are
     * swallowed and the item is left out.
     */
    static List<WorkshopMod> fetchAndroidMods() throws Exception {
        String cacheBuster = "?t=" + System.currentTimeMillis();
        String listJson = httpGetJson(ORIGIN + "/api/workshop/mods" + cacheBuster);
        List<String> candidates = new ArrayList<>();
        // Ready items arrive here already built, including PC-only rows. The candidates list is
        // filled as a side effect with Android ids that still need a detail lookup.
        List<WorkshopMod> resolved = new ArrayList<>(parseAllLiveModsFromList(listJson, candidates));
        // At most 48 candidates are fetched, in list order, and any after that are dropped from
        // the result. An id skipped by the check below still uses up one of the slots.
        int candidateLimit = Math.min(candidates.size(), MAX_CANDIDATES);
        for (int i = 0; i < candidateLimit; i++) {
            String modId = candidates.get(i);
            if (!isSafeModId(modId)) {
                continue;
            }
            try {
                // URLEncoder turns spaces into "+", which is form encoding, so they are rewritten
                // as %20 for a path segment. The id pattern already excludes spaces and reserved
                // characters, so the result is normally unchanged.
                String encoded = URLEncoder.encode(modId, "UTF-8").replace("+", "%20");
                String detailJson = httpGetJson(ORIGIN + "/api/workshop/mods/" + encoded + cacheBuster);
                // A null result means the detail had no usable Android asset; the item is then
                // simply not listed.
                WorkshopMod mod = parseAndroidVersionFromDetail(detailJson);
                if (mod != null) {
                    resolved.add(mod);
                }
            } catch (Exception ignored) {
                /* skip items whose detail cannot be loaded */
            }
        }
        return sortLiveWorkshopMods(resolved);
    }

    /**
     * This gate applies before an id is used in a request path or stored. It allows 1 to 120 ASCII
     * letters, digits, '.', '_' or '-'. Null, "" and longer ids are rejected.
     */
    static boolean isSafeModId(String modId) {
        return modId != null && modId.matches("[A-Za-z0-9._-]{1,120}");
    }

    /**
     * Returns every safe Android candidate id, whether or not the list entry is already complete.
     * A missing or non-array "items" field gives an empty list.
     */
    static List<String> extractAndroidCandidateIds(String listJson) throws IOException {
        Object itemsField = MiniJson.parseObject(listJson).get("items");
        if (!(itemsField instanceof List)) {
            return Collections.emptyList();
        }
        List<String> ids = new ArrayList<>();
        for (Object itemObject : (List<?>) itemsField) {
            if (!(itemObject instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) itemObject;
            String id = MiniJson.stringField(item, "id");
            if (isSafeModId(id) && isAndroidCandidateMap(item)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * This is the Android-only variant of parseAllLiveModsFromList: items that are not Android
     * candidates are skipped rather than kept as PC rows. candidateIds may be null, in which case
     * incomplete candidates are silently dropped.
     */
    static List<WorkshopMod> parseAndroidModsFromListFast(String listJson, List<String> candidateIds)
            throws IOException {
        Object itemsField = MiniJson.parseObject(listJson).get("items");
        if (!(itemsField instanceof List)) {
            return Collections.emptyList();
        }
        List<WorkshopMod> direct = new ArrayList<>();
        for (Object itemObject : (List<?>) itemsField) {
            if (!(itemObject instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) itemObject;
            String id = MiniJson.stringField(item, "id");
            if (!isSafeModId(id) || !isAndroidCandidateMap(item)) {
                continue;
            }
            // A missing versionCount counts as 1. An item with several versions therefore always
            // needs a detail lookup, because the list fields may describe the wrong version.
            long versionCount = MiniJson.longField(item, "versionCount", 1);
            String installKind = MiniJson.stringField(item, "installKind");
            String downloadUrl = resolveOfficialWorkshopUrl(MiniJson.stringField(item, "downloadUrl"));
            String sha256 = MiniJson.stringField(item, "sha256");
            long sizeBytes = MiniJson.longField(item, "sizeBytes", 0);
            // An item is usable straight from the list only if there is one version, an official
            // download URL, a valid sha256, a positive size, and either the xspkg kind or the
            // ANDROID_CN platform. For example, a modimg item matched only by kind still goes to
            // the candidate list.
            boolean listContainsExecutableAsset = versionCount <= 1
                    && downloadUrl != null
                    && PayloadDownloadManager.isValidSha256(sha256)
                    && sizeBytes > 0
                    && ("xspkg".equalsIgnoreCase(installKind)
                    || containsString(item.get("platforms"), "ANDROID_CN"));
            if (listContainsExecutableAsset) {
                direct.add(buildDirectModFromItem(item, id, installKind, downloadUrl, sha256, sizeBytes, true));
            } else if (candidateIds != null) {
                candidateIds.add(id);
            }
        }
        return direct;
    }

    /**
     * Keeps every safe-id item. Android candidates become installable rows or candidate ids, using
     * the same readiness test as the fast variant. All other items become rows with
     * androidInstallable false, so the full catalogue stays visible.
     */
    static List<WorkshopMod> parseAllLiveModsFromList(String listJson, List<String> candidateIds)
            throws IOException {
        Object itemsField = MiniJson.parseObject(listJson).get("items");
        if (!(itemsField instanceof List)) {
            return Collections.emptyList();
        }
        List<WorkshopMod> live = new ArrayList<>();
        for (Object itemObject : (List<?>) itemsField) {
            if (!(itemObject instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) itemObject;
            String id = MiniJson.stringField(item, "id");
            if (!isSafeModId(id)) {
                continue;
            }
            String installKind = MiniJson.stringField(item, "installKind");
            String downloadUrl = resolveOfficialWorkshopUrl(MiniJson.stringField(item, "downloadUrl"));
            String sha256 = MiniJson.stringField(item, "sha256");
            long sizeBytes = MiniJson.longField(item, "sizeBytes", 0);
            if (isAndroidCandidateMap(item)) {
                long versionCount = MiniJson.longField(item, "versionCount", 1);
                boolean ready = versionCount <= 1
                        && downloadUrl != null
                        && PayloadDownloadManager.isValidSha256(sha256)
                        && sizeBytes > 0
                        && ("xspkg".equalsIgnoreCase(installKind)
                        || containsString(item.get("platforms"), "ANDROID_CN"));
                if (ready) {
                    live.add(buildDirectModFromItem(item, id, installKind, downloadUrl, sha256, sizeBytes, true));
                } else if (candidateIds != null) {
                    candidateIds.add(id);
                }
            } else {
                /* Non-Android items stay listed as PC-only rows. */
                if (downloadUrl == null) {
                    // PC-only rows are never downloaded on the phone, so an unofficial or missing
                    // URL is stored as "" instead of dropping the row.
                    downloadUrl = "";
                }
                live.add(buildDirectModFromItem(item, id, installKind, downloadUrl, sha256, sizeBytes, false));
            }
        }
        return live;
    }

    /**
     * Sorts a copy and leaves the input untouched. Within buckets 0 and 1, higher download counts
     * come first. Ties in those buckets, and all of bucket 2, are ordered by name without regard
     * to case.
     */
    static List<WorkshopMod> sortLiveWorkshopMods(List<WorkshopMod> mods) {
        List<WorkshopMod> ordered = new ArrayList<>(mods);
        ordered.sort((a, b) -> {
            int bucketA = sortBucketRank(a);
            int bucketB = sortBucketRank(b);
            if (bucketA != bucketB) {
                return Integer.compare(bucketA, bucketB);
            }
            if (bucketA < 2) {
                int byDownloads = Long.compare(b.downloads, a.downloads);
                if (byDownloads != 0) {
                    return byDownloads;
                }
            }
            return a.name.compareToIgnoreCase(b.name);
        });
        return ordered;
    }

    /* Android packages first, then PC-only items, then xspkg modules. */
    private static int sortBucketRank(WorkshopMod mod) {
        // A non-Android item falls into bucket 1 even if its kind is xspkg. Only xspkg items that
        // are also Android-installable reach bucket 2.
        if (mod.androidInstallable && !mod.isXspkgModule()) {
            return 0;
        }
        if (!mod.androidInstallable) {
            return 1;
        }
        return 2;
    }

    /**
     * Builds a row from list-level or item-level fields. Those fields carry no version id, version
     * title or notes, so these stay "". An empty or blank version becomes "1.0.0".
     */
    private static WorkshopMod buildDirectModFromItem(Map<String, Object> item, String id,
                                                      String installKind, String downloadUrl,
                                                      String sha256, long sizeBytes,
                                                      boolean androidInstallable) {
        String platformLabel;
        if (!androidInstallable) {
            platformLabel = "仅 PC 端";
        } else if ("xspkg".equalsIgnoreCase(installKind)) {
            platformLabel = "PC · 手机端";
        } else {
            Object labelsField = item.get("platformLabels");
            if (labelsField instanceof List && !((List<?>) labelsField).isEmpty()) {
                List<?> labels = (List<?>) labelsField;
                // A single platformLabels entry is shown as it is; two or more entries become the
                // combined label. A null entry would be shown as the text "null".
                platformLabel = labels.size() <= 1 ? String.valueOf(labels.get(0)) : "PC · 手机端";
            } else {
                platformLabel = "手机端 (PE)";
            }
        }
        String version = MiniJson.stringField(item, "version").trim();
        if (version.isEmpty()) {
            version = "1.0.0";
        }
        return new WorkshopMod(
                id,
                MiniJson.stringField(item, "slug"),
                MiniJson.stringField(item, "name"),
                MiniJson.stringField(item, "author"),
                MiniJson.stringField(item, "category"),
                MiniJson.stringField(item, "categoryLabel"),
                MiniJson.stringField(item, "description"),
                "",
                version,
                "",
                MiniJson.stringField(item, "packageFile"),
                sizeBytes,
                sha256,
                downloadUrl,
                platformLabel,
                installKind,
                MiniJson.stringField(item, "targetInfo"),
                "",
                MiniJson.longField(item, "downloads", 0),
                extractPreviewUrl(item),
                androidInstallable,
                PlatformAccountClient.parseReactionList(item.get("reactions")),
                (int) MiniJson.longField(item, "reactionTotal", 0));
    }

    /**
     * Returns null, not an exception, when the id is unsafe or no Android asset with an official
     * URL, a valid sha256 and a positive size can be found. Malformed JSON still throws
     * IOException.
     */
    static WorkshopMod parseAndroidVersionFromDetail(String detailJson) throws IOException {
        Map<String, Object> root = MiniJson.parseObject(detailJson);
        Map<String, Object> item = MiniJson.objectField(root, "item");
        // Accepts both a wrapped {"item": {...}} response and a bare item object.
        if (item == null) {
            item = root;
        }
        String id = MiniJson.stringField(item, "id");
        if (!isSafeModId(id)) {
            return null;
        }
        String slug = MiniJson.stringField(item, "slug");
        String name = MiniJson.stringField(item, "name");
        String author = MiniJson.stringField(item, "author");
        String categoryLabel = MiniJson.stringField(item, "categoryLabel");
        String category = MiniJson.stringField(item, "category");
        String description = MiniJson.stringField(item, "description");
        String targetInfo = MiniJson.stringField(item, "targetInfo");
        String previewUrl = extractPreviewUrl(item);

        Object versionsField = item.get("versions");
        // When a version is chosen but its asset is incomplete, null is returned at once.
        // Item-level package metadata is consulted only when no version qualifies at all.
        Map<String, Object> version = selectBestAndroidVersion(versionsField);
        if (version != null) {
            String downloadUrl = resolveOfficialWorkshopUrl(MiniJson.stringField(version, "downloadUrl"));
            String sha256 = MiniJson.stringField(version, "sha256");
            long sizeBytes = MiniJson.longField(version, "sizeBytes", 0);
            if (downloadUrl == null || !PayloadDownloadManager.isValidSha256(sha256) || sizeBytes <= 0) {
                return null;
            }
            return new WorkshopMod(
                    id,
                    slug,
                    name,
                    author,
                    category,
                    categoryLabel,
                    description,
                    MiniJson.stringField(version, "id"),
                    MiniJson.stringField(version, "version"),
                    MiniJson.stringField(version, "title"),
                    MiniJson.stringField(version, "fileName"),
                    sizeBytes,
                    sha256,
                    downloadUrl,
                    MiniJson.stringField(version, "platformLabel").isEmpty()
                            ? "手机端 (PE)" : MiniJson.stringField(version, "platformLabel"),
                    MiniJson.stringField(version, "installKind"),
                    targetInfo,
                    MiniJson.stringField(version, "notes"),
                    MiniJson.longField(version, "downloads", MiniJson.longField(item, "downloads", 0)),
                    previewUrl,
                    true,
                    PlatformAccountClient.parseReactionList(item.get("reactions")),
                    (int) MiniJson.longField(item, "reactionTotal", 0));
        }

        /* Without a version list, the item's own package metadata is used. */
        if (!containsString(item.get("platforms"), "ANDROID_CN")
                && !"modimg".equalsIgnoreCase(MiniJson.stringField(item, "installKind"))) {
            return null;
        }
        String downloadUrl = resolveOfficialWorkshopUrl(MiniJson.stringField(item, "downloadUrl"));
        String sha256 = MiniJson.stringField(item, "sha256");
        long sizeBytes = MiniJson.longField(item, "sizeBytes", 0);
        if (downloadUrl == null || !PayloadDownloadManager.isValidSha256(sha256) || sizeBytes <= 0) {
            return null;
        }
        return buildDirectModFromItem(
                item, id, MiniJson.stringField(item, "installKind"),
                downloadUrl, sha256, sizeBytes, true);
    }

    /**
     * Returns the first version that lists ANDROID_CN. Failing that, it returns the first version
     * whose kind is modimg or xspkg or whose label or title carries a phone hint. Otherwise, or
     * when versions is not an array, it returns null.
     */
    private static Map<String, Object> selectBestAndroidVersion(Object versionsField) {
        if (!(versionsField instanceof List)) {
            return null;
        }
        Map<String, Object> fallback = null;
        for (Object versionObject : (List<?>) versionsField) {
            if (!(versionObject instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> version = (Map<String, Object>) versionObject;
            boolean androidCn = containsString(version.get("platforms"), "ANDROID_CN");
            String installKind = MiniJson.stringField(version, "installKind");
            String platformLabel = MiniJson.stringField(version, "platformLabel");
            String title = MiniJson.stringField(version, "title");
            // This is computed for every version but only affects the choice of fallback.
            boolean peHint = containsPeHint(platformLabel) || containsPeHint(title);
            if (androidCn) {
                return version;
            }
            if (fallback == null && ("modimg".equalsIgnoreCase(installKind)
                    || "xspkg".equalsIgnoreCase(installKind)
                    || peHint)) {
                fallback = version;
            }
        }
        return fallback;
    }

    /**
     * An item is a candidate if any one of three checks passes: ANDROID_CN among its platforms,
     * the modimg install kind, or a phone hint in any platformLabels entry.
     */
    private static boolean isAndroidCandidateMap(Map<String, Object> item) {
        if (containsString(item.get("platforms"), "ANDROID_CN")) {
            return true;
        }
        if ("modimg".equalsIgnoreCase(MiniJson.stringField(item, "installKind"))) {
            return true;
        }
        Object labels = item.get("platformLabels");
        if (labels instanceof List) {
            for (Object value : (List<?>) labels) {
                if (value != null && containsPeHint(String.valueOf(value))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a JSON array can match. Each element is converted to a string, trimmed and compared
     * without regard to case, so " android_cn " matches "ANDROID_CN".
     */
    private static boolean containsString(Object field, String expected) {
        if (!(field instanceof List)) {
            return false;
        }
        for (Object value : (List<?>) field) {
            if (value != null && expected.equalsIgnoreCase(String.valueOf(value).trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is a plain substring test. Any text containing "PE" in any case matches, so "Open"
     * matches as well as "PE". The Chinese phone word is matched against the original text.
     */
    private static boolean containsPeHint(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        String upper = value.toUpperCase(Locale.ROOT);
        return upper.contains("ANDROID") || upper.contains("PE") || value.contains("手机");
    }

    /**
     * previewUrl takes precedence. featuredImageUrl is read only when previewUrl is missing or "".
     */
    private static String extractPreviewUrl(Map<String, Object> item) {
        String preview = MiniJson.stringField(item, "previewUrl");
        if (preview.isEmpty()) {
            preview = MiniJson.stringField(item, "featuredImageUrl");
        }
        return resolveOfficialPreviewUrl(preview);
    }

    /**
     * Returns "" rather than null when the value is not usable. Only workshop API or upload paths,
     * which are prefixed with ORIGIN, and absolute URLs already under ORIGIN pass. For example,
     * "/uploads/a.png" becomes ORIGIN + "/uploads/a.png".
     */
    static String resolveOfficialPreviewUrl(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        if (trimmed.startsWith("/api/workshop/") || trimmed.startsWith("/uploads/")) {
            return ORIGIN + trimmed;
        }
        if (trimmed.startsWith(ORIGIN + "/")) {
            return trimmed;
        }
        return "";
    }

    /**
     * Returns null for anything outside the mods API, which callers treat as "not downloadable".
     * "/api/workshop/mods/x/file" gains the ORIGIN prefix. An absolute URL under that path is kept
     * after trimming. Anything else, including "", is rejected.
     */
    static String resolveOfficialWorkshopUrl(String raw) {
        if (raw == null) {
            return null;
        }
        String url = raw.trim();
        if (url.startsWith("/api/workshop/mods/")) {
            return ORIGIN + url;
        }
        if (url.startsWith(ORIGIN + "/api/workshop/mods/")) {
            return url;
        }
        return null;
    }

    private static String httpGetJson(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection)
                PayloadDownloadManager.validateOfficialUrl(url).openConnection();
        // Redirects are not followed, so a 3xx response fails the status check below instead of
        // leading to another host.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "WelteVio-Android-Launcher/1");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Pragma", "no-cache");
        try {
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IOException("星枢工坊返回 HTTP " + status);
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                int total = 0;
                // The total is checked before each chunk is written. A response is rejected as
                // soon as it passes 4,194,304 bytes, so no more than that is ever buffered.
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    if (total > MAX_API_BYTES) {
                        throw new IOException("星枢工坊响应超出大小限制");
                    }
                    output.write(buffer, 0, count);
                }
                // The body is decoded as UTF-8 whatever charset the response header declares.
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // This runs on success, on a status error and on an oversize error alike, so the
            // connection is always released.
            connection.disconnect();
        }
    }

}
