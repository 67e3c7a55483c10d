/*
 * Checks for and downloads signed app updates. check() first tries a signed latest.json on the
 * official CDN, then the GitHub release list, and falls back to the Atom feed through mirror
 * prefixes when the API is unreachable. Every manifest passes through verify(), which checks an
 * RSA signature against a supplied X.509 certificate and validates the tag, version, sequence and
 * asset fields, and the highest sequence wins. download() then fetches the declared APK from the
 * CDN, or from the GitHub release through mirrors. It hashes the APK with SHA-256 and renames
 * update.download to update.apk only on a digest match. Every request goes through connect(),
 * which checks each redirect hop against a host allow-list.
 */
package app.weltevio.installer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReleaseUpdates {
    /**
     * A manifest's "repository" field must name one of these three repositories; REPO is also the
     * repository whose releases and API are queried.
     */
    static final String MAIN_REPOSITORY = "example-owner/AstralParty-WelteVio";
    static final String REPO = "example-owner/AstralParty-WelteVio-Android";
    static final String SIGNED_REPOSITORY = "example-owner/Weltevio-hub";
    /**
     * Public release page base; download addresses and the Atom feed address are built from it.
     */
    static final String RELEASES = "https://github.com/" + REPO + "/releases";
    /**
     * Taken from PayloadDownloadManager, so the CDN addresses built here and the host allow-list
     * in isAllowedHost use the same host.
     */
    static final String OFFICIAL_CDN_HOST = PayloadDownloadManager.OFFICIAL_HOST;
    static final String OFFICIAL_CDN_RELEASES = "https://" + OFFICIAL_CDN_HOST
            + "/weltevio-hub/assets/launcher-runtime/android-releases";

    /** Repositories whose signed manifests are accepted as updates. */
    static boolean isUpdateRepository(String repository) {
        return REPO.equals(repository) || MAIN_REPOSITORY.equals(repository)
                || SIGNED_REPOSITORY.equals(repository);
    }

    static String cdnLatestUrl() {
        // check() appends a "?t=" timestamp, so each check requests a distinct URL.
        return OFFICIAL_CDN_RELEASES + "/latest.json";
    }

    static String cdnAssetUrl(String tag, String assetName) {
        // Tag and asset come from a verified manifest, e.g. tag v1.2.0 and asset app.apk give
        // .../android-releases/v1.2.0/app.apk.
        return OFFICIAL_CDN_RELEASES + "/" + tag + "/" + assetName;
    }

    private static final String API = "https://api.github.com/repos/" + REPO + "/releases";
    private static final String ATOM = RELEASES + ".atom";

    /**
     * verify() compares this against the envelope's character count, while fetch() uses it as a
     * byte limit.
     */
    private static final int MAX_MANIFEST_SIZE = 300_000;
    /**
     * A "v" and one alphanumeric, then up to 79 alphanumerics, dots or hyphens, so "v1.4.0-beta.2"
     * matches; a hyphen is what marks a prerelease in parseAtomTags and parseCdnLatest.
     */
    private static final String TAG_RE = "v[0-9A-Za-z][0-9A-Za-z.\\-]{0,79}";

    /**
     * Holds a manifest that verify() accepted. androidAssetId is 0 when the API asset id of the
     * APK is unknown, and then preferAsset skips the API address.
     */
    static final class Update {
        final JSONObject manifest;
        final long androidAssetId;
        /**
         * Stays empty unless partialResult() attached a warning that the check stopped early.
         */
        String checkWarning = "";
        Update(JSONObject manifest, long androidAssetId) { this.manifest = manifest; this.androidAssetId = androidAssetId; }
        Update(JSONObject manifest) { this(manifest, 0); }
        /**
         * The sequence used to rank updates; verify() bounds it and requires it to equal
         * android.versionCode.
         */
        long code() throws Exception { return manifest.getLong("sequence"); }
        String version() throws Exception { return manifest.getString("version"); }
        String notes() throws Exception { return manifest.getString("notes"); }
    }

    /**
     * verify() consumes the stream it is given, so each verification opens a fresh one and closes
     * it with try-with-resources.
     */
    interface Certificate { InputStream open() throws Exception; }
    interface DownloadListener {
        void progress(long loaded, long total);
        /** Reported once the transfer completes, before the digest is compared. */
        void verifying();
    }
    interface AssetRequest<T> { T open(String url) throws Exception; }

    /** Checks the envelope signature with the given certificate and validates the manifest fields. */
    static JSONObject verify(String envelopeText, String expectedTag, InputStream certificate)
            throws Exception {
        // Rejects oversize text before any parsing or decoding work.
        if (envelopeText.length() > MAX_MANIFEST_SIZE) throw new IOException("更新清单过大");
        JSONObject envelope = new JSONObject(envelopeText);
        // The signature covers these decoded bytes, and the manifest is later parsed from the same
        // bytes, so every field read afterwards is a signed one.
        byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        // At most 5000 bytes are read. The trimmed text must be a single base64 block of DER,
        // because the basic decoder rejects PEM header lines and embedded line breaks.
        String encoded = new String(read(certificate, 5000), StandardCharsets.UTF_8).trim();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        verifier.initVerify(factory.generateCertificate(new ByteArrayInputStream(
                Base64.getDecoder().decode(encoded))).getPublicKey());
        verifier.update(payload);
        if (!verifier.verify(Base64.getDecoder().decode(envelope.getString("signature")))) {
            throw new IOException("更新清单签名校验失败");
        }
        JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // The caller's tag must match TAG_RE and equal the signed tag, and the version must be the
        // tag without its "v" (v2.3.1 needs "2.3.1"). The sequence must lie in 1..2,100,000,000
        // and the notes must be 6000 characters or fewer.
        if (manifest.getInt("schema") != 1 || !isUpdateRepository(manifest.getString("repository"))
                || !expectedTag.matches(TAG_RE) || !expectedTag.equals(manifest.getString("tag"))
                || !expectedTag.substring(1).equals(manifest.getString("version"))
                || manifest.getLong("sequence") < 1 || manifest.getLong("sequence") > 2_100_000_000L
                || manifest.getString("notes").length() > 6000) {
            throw new IOException("不支持此更新清单");
        }
        // The android section is required, while the desktop section is checked only when present
        // and non-null.
        if (!manifest.has("android") || manifest.isNull("android")) {
            throw new IOException("缺少安卓更新信息");
        }
        for (String section : new String[]{"desktop", "android"}) {
            if (section.equals("desktop") && (!manifest.has("desktop") || manifest.isNull("desktop"))) continue;
            JSONObject asset = manifest.getJSONObject(section);
            String expectedSuffix = section.equals("desktop") ? ".zip" : ".apk";
            String name = asset.getString("asset");
            // The asset name allows 1 to 150 safe characters and needs the .zip or .apk suffix for
            // its section. The digest must be lowercase hex, matching what hex() and sha256File
            // produce for the later equals comparison. The size must be between 1 and
            // MAX_PAYLOAD_BYTES.
            if (!name.matches("[A-Za-z0-9_.\\-]{1,150}") || !name.endsWith(expectedSuffix)
                    || !asset.getString("sha256").matches("[0-9a-f]{64}")
                    || asset.getLong("size") < 1 || asset.getLong("size") > PayloadDownloadManager.MAX_PAYLOAD_BYTES) {
                throw new IOException("更新文件声明无效");
            }
        }
        // Ties the ranking value to the APK's own version code, so the sequence compared in
        // check() is the one the installed package carries.
        if (manifest.getJSONObject("android").getLong("versionCode") != manifest.getLong("sequence")) {
            throw new IOException("安卓版本号不一致");
        }
        return manifest;
    }

    static String assetApiAddress(long assetId) {
        // preferAsset calls this only for positive ids, and findAssetId turns missing ids into 0.
        if (assetId <= 0) throw new IllegalArgumentException("发布文件编号无效");
        return API + "/assets/" + assetId;
    }

    /** Tries the API asset address when an asset id is known, falling back to the public address on network failures. */
    static <T> T preferAsset(long assetId, String publicAddress, AssetRequest<T> request,
            Runnable onFallback)
            throws Exception {
        // Only a NetworkFailure or a timeout triggers the fallback, which includes non-200
        // statuses that connect() wraps. Any other IOException from the API route is rethrown
        // without trying the public address.
        if (assetId > 0) {
            try {
                return request.open(assetApiAddress(assetId));
            } catch (IOException error) {
                if (!(error instanceof NetworkFailure) && !(error instanceof SocketTimeoutException)) {
                    throw error;
                }
                onFallback.run();
            }
        }
        return request.open(publicAddress);
    }

    /** Hosts that update requests and their redirects may reach. */
    private static boolean isAllowedHost(String host) {
        // The match is exact and case-insensitive with no subdomain matching; the three mirror
        // hosts are listed so that the DOMESTIC_MIRRORS addresses pass connect().
        if (host == null) return false;
        String normalized = host.toLowerCase(Locale.ROOT);
        return normalized.equals(OFFICIAL_CDN_HOST)
                || normalized.equals("github.com")
                || normalized.equals("api.github.com")
                || normalized.equals("release-assets.githubusercontent.com")
                || normalized.equals("objects.githubusercontent.com")
                || normalized.equals("edgeone.gh-proxy.org")
                || normalized.equals("gh-proxy.org")
                || normalized.equals("ghfast.top");
    }

    private static HttpsURLConnection connect(String initialAddress) throws Exception {
        // Default timeouts of 30 s to connect and 60 s to read with no shared deadline;
        // openDownloadWithMirrors uses this for its final route.
        return connect(initialAddress, 30_000, 60_000, null);
    }

    private static HttpsURLConnection connect(String initialAddress, int connectTimeout,
            int readTimeout, CheckDeadline deadline) throws Exception {
        String address = initialAddress;
        // API asset addresses return metadata JSON unless octet-stream is requested. The flag is
        // taken from the first address, so it still applies on redirected hops.
        boolean octetStream = address.startsWith(
                "https://api.github.com/repos/" + REPO + "/releases/assets/");
        // Makes at most six requests, so a chain of five redirects can still end in a 200, while a
        // sixth redirect ends in the error below.
        for (int redirect = 0; redirect < 6; redirect++) {
            URL url = new URL(address);
            String host = url.getHost();
            // Every hop, including redirect targets, must be HTTPS on the default port or 443,
            // carry no user info and use an allowed host.
            if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
                    || (url.getPort() != -1 && url.getPort() != 443)
                    || !isAllowedHost(host)) {
                throw new IOException("更新地址不属于官方发布服务");
            }
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // Redirects are followed by hand, so each Location passes the checks above before it
            // is opened.
            connection.setInstanceFollowRedirects(false);
            // With a deadline, both timeouts are capped by what limitMillis returns; without one,
            // the given values are used as is.
            connection.setConnectTimeout(deadline == null ? connectTimeout
                    : deadline.limitMillis(connectTimeout));
            connection.setReadTimeout(deadline == null ? readTimeout : deadline.limitMillis(readTimeout));
            connection.setRequestProperty("User-Agent", "WelteVio-Android-Updater/1");
            connection.setRequestProperty("Accept", octetStream
                    ? "application/octet-stream" : host.equals("api.github.com")
                    ? "application/vnd.github+json" : "*/*");
            connection.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
            int status;
            try {
                // A failure to get any response is wrapped as NetworkFailure, so callers treat it
                // as retryable and may move to a mirror.
                status = connection.getResponseCode();
            } catch (IOException error) {
                connection.disconnect();
                throw new NetworkFailure(error);
            }
            if (status >= 300 && status < 400) {
                String location = connection.getHeaderField("Location");
                // A relative Location is resolved against the current URL before the next hop
                // checks it.
                address = new URL(url, location).toString();
                connection.disconnect();
                continue;
            }
            if (status != HttpsURLConnection.HTTP_OK) {
                connection.disconnect();
                // Every non-200 status, including other 2xx codes, becomes a NetworkFailure whose
                // message carries the status number; check() looks for "404" in that message. A
                // 403 gets its own message, which contains no number.
                throw new NetworkFailure(new IOException(status == 403 ? "更新服务访问受限，请稍后重试"
                        : "更新服务返回 " + status));
            }
            return connection;
        }
        throw new IOException("更新下载重定向次数过多");
    }

    /**
     * The limit applies to the running total, so the chunk that crosses it throws before it is
     * written; the stream is left open for the caller.
     */
    static byte[] read(InputStream stream, long limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        long total = 0;
        int read;
        while ((read = stream.read(buffer)) != -1) {
            total += read;
            if (total > limit) throw new IOException("更新响应超过大小限制");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Shorter timeouts (10 s to connect, 15 s to read) than the default connect; the deadline must
     * be non-null because it is used on every read.
     */
    private static String fetch(String address, int limit, CheckDeadline deadline) throws Exception {
        HttpsURLConnection connection = connect(address, 10_000, 15_000, deadline);
        try (InputStream stream = networkStream(connection)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            while (true) {
                // Before each read, the read timeout is reset to whatever the shared deadline
                // allows, so a slow stream cannot outlast it.
                connection.setReadTimeout(deadline.limitMillis(15_000));
                int read;
                try {
                    read = stream.read(buffer);
                } catch (IOException error) {
                    // Mid-stream read errors become NetworkFailure, which makes them eligible for
                    // mirror fallback.
                    throw new NetworkFailure(error);
                }
                if (read == -1) break;
                // Counts bytes, e.g. with a limit of 300,000 and 299,000 bytes held, a further
                // 16,384-byte chunk throws even if it is the last one.
                if (output.size() + read > limit) throw new IOException("更新响应超过大小限制");
                output.write(buffer, 0, read);
            }
            deadline.limitMillis(15_000);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs after both success and failure, so no connection outlives the call.
            connection.disconnect();
        }
    }

    /** Reports failures opening the response stream as network failures. */
    private static InputStream networkStream(HttpsURLConnection connection) throws IOException {
        try {
            return connection.getInputStream();
        } catch (IOException error) {
            throw new NetworkFailure(error);
        }
    }

    private static long findAssetId(JSONArray assets, String name) throws Exception {
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            // The first asset with the exact name wins; a missing or negative id becomes 0, which
            // sends preferAsset straight to the public address.
            if (name.equals(asset.getString("name"))) return Math.max(0, asset.optLong("id", 0));
        }
        return 0;
    }

    static String failureMessage(Exception error) {
        // A NetworkFailure is unwrapped to its cause, so a wrapped timeout or DNS failure still
        // gets its specific message.
        if (error instanceof NetworkFailure && error.getCause() instanceof Exception) {
            return failureMessage((Exception) error.getCause());
        }
        if (error instanceof SocketTimeoutException) {
            return "连接或读取官方更新服务超时，请检查网络后重试。";
        }
        if (error instanceof UnknownHostException) {
            return "无法解析官方更新服务地址，请检查网络和 DNS 后重试。";
        }
        // An exception without a message is reported by its simple class name.
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }

    /** Returns the update found so far with a warning attached, or rethrows when there is none. */
    static Update partialResult(Update partial, IOException error) throws IOException {
        // With nothing found yet, the original error propagates; otherwise the update is returned
        // with the warning and the failure's message joined by a line break.
        if (partial == null) throw error;
        partial.checkWarning = "部分发布信息未读取完成，暂不能确认是否还有更新版本。\n"
                + failureMessage(error);
        return partial;
    }

    private static boolean isRetryableNetwork(IOException error) {
        // The same test that preferAsset uses for its fallback.
        return error instanceof NetworkFailure || error instanceof SocketTimeoutException;
    }

    /** Mirror prefixes tried in front of GitHub release addresses. */
    static final String[] DOMESTIC_MIRRORS = {
            "https://edgeone.gh-proxy.org/",
            "https://gh-proxy.org/",
            "https://ghfast.top/"
    };

    private static String fetchBrowserWithMirrors(String address, int limit, CheckDeadline deadline,
            boolean chinaFirst)
            throws Exception {
        List<String> candidates = new ArrayList<>();
        // When chinaFirst is set, the three mirrors come first and the direct address comes last;
        // every caller here passes true. The last error rethrown below therefore comes from the
        // direct address.
        if (chinaFirst) for (String mirror : DOMESTIC_MIRRORS) candidates.add(mirror + address);
        candidates.add(address);
        if (!chinaFirst) for (String mirror : DOMESTIC_MIRRORS) candidates.add(mirror + address);

        IOException lastFailure = null;
        for (String candidate : candidates) {
            try {
                return fetch(candidate, limit, deadline);
            } catch (IOException error) {
                lastFailure = error;
                // Only network failures move on to the next host.
                if (!isRetryableNetwork(error)) throw error;
            }
        }
        throw lastFailure == null ? new IOException("无法连接更新服务") : lastFailure;
    }

    /**
     * Scans for /releases/tag/ links and keeps tags in first-seen order without duplicates. For
     * example, v1.2.0, v1.2.0-rc1 and v1.1.0 with prereleases excluded and a maximum of 8 give
     * [v1.2.0, v1.1.0]. The size check runs only after an add, so a maximum of 0 or less still
     * yields one tag.
     */
    static List<String> parseAtomTags(String atom, boolean includePrerelease, int maximum) {
        List<String> tags = new ArrayList<>();
        if (atom == null) return tags;
        Matcher matcher = Pattern
                .compile("/releases/tag/(" + TAG_RE + ")").matcher(atom);
        while (matcher.find()) {
            String tag = matcher.group(1);
            if (!includePrerelease && tag.contains("-")) continue;
            if (!tags.contains(tag)) {
                tags.add(tag);
                if (tags.size() >= maximum) break;
            }
        }
        return tags;
    }

    /** Reads latest.json, either a wrapper holding an envelope or a bare signed envelope. */
    static Update parseCdnLatest(String json, boolean allowPrereleases, Certificate certificate)
            throws Exception {
        // A missing or blank body yields no update, and check() then moves on to the release list.
        if (json == null || json.trim().isEmpty()) return null;
        JSONObject latest = new JSONObject(json);
        // In the wrapper form, the tag and the prerelease flag come from the unsigned wrapper. An
        // absent tag defaults to an empty string, which fails TAG_RE in verify().
        JSONObject envelope = latest.optJSONObject("envelope");
        boolean prerelease = latest.optBoolean("prerelease", false);
        String tag;
        String envelopeText;
        if (envelope != null) {
            tag = latest.optString("tag", "");
            envelopeText = envelope.toString();
        } else {
            // A bare envelope: the tag comes from its payload, which verify() still checks.
            byte[] payload = Base64.getDecoder().decode(latest.getString("payload"));
            JSONObject publicManifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            tag = publicManifest.getString("tag");
            envelopeText = json;
            // In the bare form, the prerelease flag is derived from a hyphen in the tag, as in
            // parseAtomTags.
            prerelease = tag.contains("-");
        }
        // Prereleases are dropped before any signature work, and the null result makes check()
        // fall through to the release list.
        if (!allowPrereleases && prerelease) return null;
        try (InputStream cert = certificate.open()) {
            return new Update(verify(envelopeText, tag, cert));
        }
    }

    static Update check(boolean allowPrereleases, Certificate certificate, CheckListener listener)
            throws Exception {
        // One deadline is shared by every fetch in this check, so the CDN attempt, release list,
        // Atom feed and manifests all draw on the same time budget.
        CheckDeadline deadline = new CheckDeadline();
        Update best = null;
        try {
            listener.stage("正在连接官方高速节点检查更新…");
            best = parseCdnLatest(fetch(cdnLatestUrl() + "?t="
                    + System.currentTimeMillis(), MAX_MANIFEST_SIZE, deadline),
                    allowPrereleases, certificate);
            // The CDN result ends the check only when prereleases are excluded. Otherwise it stays
            // as the candidate to beat, because the release list may hold a newer prerelease.
            if (best != null && !allowPrereleases) return best;
        } catch (Exception ignored) {
            best = null;
        }

        listener.stage("正在读取官方发布列表…");
        JSONArray releases;
        try {
            // Only the 30 most recent releases are listed, and the response is limited to
            // 1,800,000 bytes.
            releases = new JSONArray(fetch(API + "?per_page=30", 1_800_000, deadline));
        } catch (IOException error) {
            // A non-network failure, such as the size limit, ends the check with the CDN candidate
            // if there is one.
            if (!isRetryableNetwork(error)) {
                if (best == null) throw error;
                return best;
            }
            // The release list is unreachable; read tags from the Atom feed through the mirrors.
            listener.stage("官方接口暂不可用，正在通过国内加速镜像读取发布记录…");
            String atom;
            try {
                atom = fetchBrowserWithMirrors(ATOM, 600_000, deadline, true);
            } catch (IOException fallbackError) {
                if (best == null) throw fallbackError;
                return partialResult(best, fallbackError);
            }
            // At most eight tags from the feed are tried, each at the fixed manifest asset name.
            for (String tag : parseAtomTags(atom, allowPrereleases, 8)) {
                listener.stage("正在读取 " + tag.substring(1) + " 的签名更新清单…");
                String address = RELEASES + "/download/" + tag + "/weltevio-update.json";
                String text;
                try {
                    text = fetchBrowserWithMirrors(address, MAX_MANIFEST_SIZE, deadline, true);
                } catch (IOException manifestError) {
                    // A release without a manifest answers 404 from the direct address, which is
                    // tried last. That tag is skipped rather than ending the check.
                    if (manifestError instanceof NetworkFailure
                            && String.valueOf(manifestError.getMessage()).contains("404")) {
                        continue;
                    }
                    if (!isRetryableNetwork(manifestError)) throw manifestError;
                    // Other network failures stop the scan and return what was found so far with a
                    // warning, or rethrow when nothing was found.
                    return partialResult(best, manifestError);
                }
                listener.stage("正在校验官方更新清单…");
                try (InputStream cert = certificate.open()) {
                    // A verification failure here propagates out of check(). Updates built on this
                    // path have no asset id, so download() skips the API asset address.
                    Update update = new Update(verify(text, tag, cert));
                    // Only a strictly higher sequence replaces the candidate, so on a tie the
                    // earlier one is kept.
                    if (best == null || update.code() > best.code()) best = update;
                }
            }
            return best;
        }
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            // Drafts are always skipped, and prereleases are skipped by the API's own flag unless
            // allowed.
            if (release.getBoolean("draft")) continue;
            if (!allowPrereleases && release.getBoolean("prerelease")) continue;
            String tag = release.getString("tag_name");
            if (!tag.matches(TAG_RE)) continue;
            JSONArray assets = release.getJSONArray("assets");
            boolean hasManifest = false;
            for (int j = 0; j < assets.length(); j++) {
                if (assets.getJSONObject(j).getString("name").equals("weltevio-update.json")) hasManifest = true;
            }
            // Releases that do not list the manifest asset are skipped without any request.
            if (!hasManifest) continue;
            listener.stage("正在读取 " + tag.substring(1) + " 的签名更新清单…");
            String text;
            try {
                String address = RELEASES + "/download/" + tag + "/weltevio-update.json";
                // With a known asset id, the API asset address is fetched directly; on a network
                // failure, preferAsset retries with the public address. The lambda recognises that
                // address and routes it through the mirrors.
                text = preferAsset(findAssetId(assets, "weltevio-update.json"), address,
                        requested -> requested.equals(address)
                                ? fetchBrowserWithMirrors(requested, MAX_MANIFEST_SIZE, deadline, true)
                                : fetch(requested, MAX_MANIFEST_SIZE, deadline),
                        () -> listener.stage("官方文件接口暂不可用，正在尝试国内加速镜像与发布页入口…"));
            } catch (IOException error) {
                if (!isRetryableNetwork(error)) throw error;
                return partialResult(best, error);
            }
            listener.stage("正在校验官方更新清单…");
            try (InputStream cert = certificate.open()) {
                JSONObject manifest = verify(text, tag, cert);
                // The APK's API asset id is recorded, so download() can try that route for the
                // file.
                Update update = new Update(manifest, findAssetId(assets,
                        manifest.getJSONObject("android").getString("asset")));
                if (best == null || update.code() > best.code()) best = update;
            }
        }
        return best;
    }

    static String copyDownload(InputStream input, OutputStream output, long expectedSize,
            DownloadListener listener) throws Exception {
        // The digest is computed while the bytes are written, so the file is not read again for
        // verification.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        listener.progress(0, expectedSize);
        byte[] buffer = new byte[65536];
        long total = 0, lastProgressAt = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            // A response longer than declared fails on the chunk that crosses the size, e.g. the
            // 1001st byte of a declared 1000.
            if (total > expectedSize) throw new IOException("更新文件超出声明大小");
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
            long now = System.nanoTime();
            // Progress is reported for the first chunk, then at most every 250 ms, and always when
            // the declared size is reached.
            if (lastProgressAt == 0 || now - lastProgressAt >= 250_000_000 || total == expectedSize) {
                listener.progress(total, expectedSize);
                lastProgressAt = now;
            }
        }
        // A short stream fails here after the loop, since end of stream alone cannot tell a
        // finished transfer from an interrupted one.
        if (total != expectedSize) throw new IOException("下载中断，未收到完整 APK，请重试");
        // Lowercase hex, comparable with the manifest's sha256 field.
        return hex(digest.digest());
    }

    /** Tries each mirror first, then the API asset or the official address. */
    static HttpsURLConnection openDownloadWithMirrors(long assetId, String officialUrl)
            throws Exception {
        IOException lastFailure = null;
        // Mirrors use 10 s and 20 s timeouts with no deadline; a non-network failure on a mirror
        // stops the loop immediately.
        for (String mirror : DOMESTIC_MIRRORS) {
            try {
                return connect(mirror + officialUrl, 10_000, 20_000, null);
            } catch (IOException error) {
                lastFailure = error;
                // Only network failures move on to the next host.
                if (!isRetryableNetwork(error)) throw error;
            }
        }
        try {
            // No stage is reported on this fallback, hence the empty callback.
            return preferAsset(assetId, officialUrl, ReleaseUpdates::connect, () -> { });
        } catch (IOException error) {
            // A network failure on the final route is reported as is.
            if (lastFailure != null && error instanceof NetworkFailure) throw error;
            // Otherwise the last mirror failure is reported.
            if (lastFailure != null) throw lastFailure;
            throw error;
        }
    }

    static File download(Update update, File directory, DownloadListener listener) throws Exception {
        // Every value comes from a manifest that verify() accepted, so the name, size and digest
        // have already been bounds-checked.
        JSONObject artifact = update.manifest.getJSONObject("android");
        String tag = update.manifest.getString("tag");
        String asset = artifact.getString("asset");
        long size = artifact.getLong("size");
        String expected = artifact.getString("sha256");
        // The partial file and the final APK share the directory, and the partial file is deleted
        // on every failure path.
        File part = new File(directory, "update.download");
        File apk = new File(directory, "update.apk");
        String cdnAddress = cdnAssetUrl(tag, asset);
        IOException cdnFailure = null;
        try {
            URL validated = PayloadDownloadManager.validateOfficialUrl(cdnAddress);
            // The parallel route runs only when the probe reports exactly the declared size;
            // otherwise, or when tryDownloadParallelRanges returns false, a single stream is used
            // instead.
            if (PayloadDownloadManager.probeRangeLength(validated, size) == size) {
                PayloadDownloadManager.ProgressListener progress = (loaded, expectedLength,
                        bytesPerSecond, label) -> listener.progress(loaded, expectedLength);
                if (PayloadDownloadManager.tryDownloadParallelRanges(
                        validated, part, size, asset, progress)) {
                    listener.verifying();
                    if (!PayloadDownloadManager.sha256File(part).equals(expected)) {
                        throw new IOException("更新 APK 校验失败");
                    }
                    // Any previous update.apk is removed before the rename takes its place.
                    if (apk.exists()) apk.delete();
                    if (!part.renameTo(apk)) throw new IOException("无法保存新版 APK，请重试");
                    return apk;
                }
            }
            // Clears anything left by an unfinished parallel attempt, so the single stream starts
            // from an empty file.
            part.delete();
            HttpsURLConnection direct = connect(cdnAddress, 10_000, 20_000, null);
            try {
                // An unknown length (-1) is accepted, because copyDownload enforces the size
                // anyway; a known length must match exactly.
                if (direct.getContentLengthLong() >= 0 && direct.getContentLengthLong() != size) {
                    throw new IOException("更新文件大小不符");
                }
                String cdnDigest;
                try (InputStream input = direct.getInputStream();
                     FileOutputStream output = new FileOutputStream(part)) {
                    cdnDigest = copyDownload(input, output, size, listener);
                    // The file is flushed to storage before it is verified and renamed.
                    output.getFD().sync();
                }
                // The digest decides whether the downloaded file is kept.
                listener.verifying();
                if (!cdnDigest.equals(expected)) throw new IOException("更新 APK 校验失败");
                if (apk.exists()) apk.delete();
                if (!part.renameTo(apk)) throw new IOException("无法保存新版 APK，请重试");
                return apk;
            } finally {
                direct.disconnect();
                // After a successful rename the partial file no longer exists, so this deletion
                // only cleans up after failures.
                part.delete();
            }
        } catch (IOException error) {
            cdnFailure = error;
        }
        // A digest mismatch is final and is not retried elsewhere. Size and network errors have
        // different messages, so they fall through to the release download.
        if (cdnFailure.getMessage() != null && cdnFailure.getMessage().contains("校验失败")) {
            throw cdnFailure;
        }
        part.delete();
        String address = RELEASES + "/download/" + tag + "/" + asset;
        // Mirrors first, then the API asset address when an id is known, then the public release
        // address.
        HttpsURLConnection connection = openDownloadWithMirrors(update.androidAssetId, address);
        try {
            // Same length rule as the CDN route: unknown is accepted, and a mismatch fails before
            // any bytes are copied.
            if (connection.getContentLengthLong() >= 0 && connection.getContentLengthLong() != size) {
                throw new IOException("更新文件大小不符");
            }
            String actual;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(part)) {
                actual = copyDownload(input, output, size, listener);
                output.getFD().sync();
            }
            // The digest decides whether the downloaded file is kept.
            listener.verifying();
            if (!actual.equals(expected)) throw new IOException("更新 APK 校验失败");
            if (apk.exists()) apk.delete();
            if (!part.renameTo(apk)) throw new IOException("无法保存新版 APK，请重试");
            return apk;
        } finally {
            connection.disconnect();
            part.delete();
        }
    }

    static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        // Masking with 0xff keeps negative bytes from sign-extending, so {0x0a, (byte) 0xff} gives
        // "0aff".
        for (byte item : value) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }

    /**
     * Marks the failure as retryable and keeps the cause's message, which preserves the status
     * text that check() searches for "404".
     */
    static final class NetworkFailure extends IOException {
        NetworkFailure(IOException cause) { super(cause.getMessage(), cause); }
    }

    /**
     * Receives the user-facing progress text for each step of check().
     */
    interface CheckListener { void stage(String message); }
}
