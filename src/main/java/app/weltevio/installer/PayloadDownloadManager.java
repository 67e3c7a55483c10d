/*
 * Fetches a payload into an app-private cache directory, named after its expected SHA-256, and
 * returns a file only after the full hash matches. ensureDownloaded first reuses a valid cached
 * copy through getCachedIfValid. Otherwise, for large files whose host answers a HEAD with
 * Accept-Ranges bytes, it splits the body across up to PARALLEL_THREADS Range requests that write
 * into one preallocated temp file. If that path is not taken or returns false, it streams a single
 * GET through downloadStreamToCache, hashing while writing. Both paths rename or copy their
 * uniquely named temp file to the cache only after the digest matches, and delete the temp in a
 * finally.
 */
package app.weltevio.installer;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

/**
 * 资源包下载缓存与 SHA-256 校验。
 *
 * <p>- 先本地缓存命中且通过校验则复用；<br>
 * - 临时文件下载完整且 SHA-256 一致后才写入缓存。</p>
 */
final class PayloadDownloadManager {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private PayloadDownloadManager() {}

    /**
     * validateOfficialUrl accepts only HTTPS URLs whose host equals this string, ignoring case;
     * the match is exact, so subdomains are refused.
     */
    static final String OFFICIAL_HOST = "downloads.example";
    /**
     * 1 GiB (1,073,741,824 bytes) cap, checked against the declared size, the Content-Length and
     * the running byte counts.
     */
    static final long MAX_PAYLOAD_BYTES = 1024L * 1024L * 1024L;
    /** 不小于该阈值才尝试 Range 并发切片。 */
    static final long PARALLEL_THRESHOLD_BYTES = 2L * 1024L * 1024L;
    /**
     * Number of Range slices and pool threads; computeRanges returns fewer only for files under 4
     * bytes, which the threshold already excludes.
     */
    static final int PARALLEL_THREADS = 4;
    /**
     * Minimum gap between throttled progress callbacks: 80 ms in nanoseconds.
     */
    private static final long PROGRESS_INTERVAL_NS = 80_000_000L;
    /**
     * 64 KiB; the byte step that forces a callback in the streaming path, and the buffer size in
     * each Range task.
     */
    private static final long PROGRESS_STEP_BYTES = 64L * 1024L;

    /**
     * Called on the caller's thread in the streaming path but from pool threads in the parallel
     * path, so calls can overlap; totalBytes is 0 when no size is known, and bytesPerSecond is 0
     * on status-only updates.
     */
    interface ProgressListener {
        void onProgress(long downloadedBytes, long totalBytes, long bytesPerSecond, String label);
    }

    /**
     * Lives under the app's internal files directory; the directory itself is created lazily by
     * ensureDownloaded or downloadStreamToCache.
     */
    static File cacheDir(Context context) {
        return new File(context.getFilesDir(), "payload-cache");
    }

    /**
     * Requires exactly 64 hex digits in either case; null yields false instead of an exception.
     */
    static boolean isValidSha256(String hash) {
        return hash != null && hash.matches("[0-9a-fA-F]{64}");
    }

    /**
     * Input is trimmed before parsing, so surrounding whitespace is tolerated. A malformed URL
     * surfaces as MalformedURLException, an IOException, while a wrong scheme or host throws the
     * unchecked SecurityException.
     */
    static URL validateOfficialUrl(String url) throws IOException {
        if (url == null || url.trim().isEmpty()) throw new IOException("下载地址为空");
        URL parsed = new URL(url.trim());
        if (!"https".equalsIgnoreCase(parsed.getProtocol()) || !OFFICIAL_HOST.equalsIgnoreCase(parsed.getHost())) {
            throw new SecurityException("拒绝从非官方 HTTPS 域名下载资源：" + parsed.getHost());
        }
        return parsed;
    }

    /**
     * Lowercasing maps both spellings of a hash to one file, e.g. ABCD… and abcd… both become
     * abcd….bin; throws for an invalid hash, so callers validate first.
     */
    static File cacheFileForHash(File cacheDir, String sha256) {
        if (!isValidSha256(sha256)) throw new IllegalArgumentException("无效的 SHA-256 校验值");
        return new File(cacheDir, sha256.toLowerCase(Locale.ROOT) + ".bin");
    }

    /**
     * Presence check only: it reads no content and computes no hash, so a file that passes here
     * can still be rejected by getCachedIfValid. A non-positive expectedSize skips the length
     * comparison.
     */
    static boolean hasCachedFile(File cacheDir, String sha256, long expectedSize) {
        if (cacheDir == null || !isValidSha256(sha256)) return false;
        File file = cacheFileForHash(cacheDir, sha256);
        if (!file.isFile()) return false;
        return expectedSize <= 0 || file.length() == expectedSize;
    }

    /** 缓存存在且 SHA-256 通过才返回；否则删除损坏文件并返回 null。 */
    static File getCachedIfValid(File cacheDir, String sha256, long expectedSize) {
        // Invalid input yields null instead of the exception cacheFileForHash would throw.
        if (cacheDir == null || !isValidSha256(sha256)) return null;
        File file = cacheFileForHash(cacheDir, sha256);
        if (!file.isFile()) return null;
        // The cheap size check runs before hashing, so a wrong-sized file is never read in full;
        // deleting it makes the next download start fresh.
        if (expectedSize > 0 && file.length() != expectedSize) {
            file.delete();
            return null;
        }
        // Any read or digest failure is treated like a mismatch and falls through to deletion.
        try {
            String actual = sha256File(file);
            if (sha256.toLowerCase(Locale.ROOT).equals(actual)) return file;
        } catch (Exception ignored) {
        }
        file.delete();
        return null;
    }

    /**
     * 下载（必要时）到本地缓存，完成后校验 SHA-256。重试每次仅重新完整下载，并从零重算哈希。
     */
    static File ensureDownloaded(File cacheDir, String urlString, String sha256, long expectedSize,
                                 String displayName, ProgressListener progress) throws Exception {
        // expectedSize 0 means unknown; negative sizes and sizes over 1 GiB are rejected before
        // any network work.
        if (!isValidSha256(sha256)) throw new IllegalArgumentException("清单缺少有效的 SHA-256");
        if (expectedSize < 0 || expectedSize > MAX_PAYLOAD_BYTES) {
            throw new IOException("声明文件体积超出安全上限");
        }
        String label = (displayName == null || displayName.isEmpty()) ? "资源包" : displayName;

        // A hit reports size/size with speed 0 and returns without touching the network.
        File cached = getCachedIfValid(cacheDir, sha256, expectedSize);
        if (cached != null) {
            if (progress != null) {
                long size = cached.length();
                progress.onProgress(size, size, 0, label + " 已命中本地缓存");
            }
            return cached;
        }

        // isDirectory is checked first because mkdirs returns false when the directory already
        // exists.
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("无法创建缓存目录：" + cacheDir.getAbsolutePath());
        }
        // The URL is validated only after the cache lookup, so a cache hit succeeds even when the
        // URL is empty or not official.
        URL url = validateOfficialUrl(urlString);
        File cacheFile = cacheFileForHash(cacheDir, sha256);

        if (progress != null) {
            progress.onProgress(0, Math.max(0, expectedSize), 0, "正在连接 EdgeOne CDN 下载 " + label + "…");
        }

        // 大文件优先尝试 Range 并发切片下载（最终整体哈希校验）
        long probedSize = probeRangeLength(url, expectedSize);
        // probeRangeLength returns -1 whenever Range download is unsuitable, so this test alone
        // picks the parallel path.
        if (probedSize >= PARALLEL_THRESHOLD_BYTES && probedSize <= MAX_PAYLOAD_BYTES) {
            // The nanoTime suffix keeps this temp name apart from other calls for the same hash
            // and from the .tmp name used by the streaming path.
            File partTmp = new File(cacheDir, sha256.toLowerCase(Locale.ROOT) + "." + System.nanoTime() + ".part");
            try {
                // false means the slices did not all complete: control leaves the try, the finally
                // deletes the partial file, and the single-stream loop below runs.
                if (tryDownloadParallelRanges(url, partTmp, probedSize, label, progress)) {
                    if (progress != null) {
                        progress.onProgress(probedSize, probedSize, 0, "正在校验 " + label + " SHA-256…");
                    }
                    String actual = sha256File(partTmp);
                    // A mismatch throws SecurityException, which nothing here catches, so the call
                    // ends without falling back to the single stream; only the first 8 hex digits
                    // of each hash go into the message.
                    if (!sha256.toLowerCase(Locale.ROOT).equals(actual)) {
                        throw new SecurityException("文件 SHA-256 校验未通过，已丢弃（期望 " + sha256.substring(0, 8)
                                + "，实际 " + actual.substring(0, 8) + "）");
                    }
                    // The old cache file is removed first so the rename target is free.
                    if (cacheFile.exists() && !cacheFile.delete()) {
                        throw new IOException("无法替换旧缓存文件");
                    }
                    // renameTo can fail, e.g. across filesystems; the copy keeps the result, and
                    // the finally then deletes the temp.
                    if (!partTmp.renameTo(cacheFile)) {
                        copyFile(partTmp, cacheFile);
                    }
                    if (progress != null) {
                        progress.onProgress(probedSize, probedSize, 0, label + " 下载并校验完成");
                    }
                    return cacheFile;
                }
            } finally {
                // Also runs on success, but after a successful rename the temp no longer exists.
                if (partTmp.exists()) partTmp.delete();
            }
            // 并发失败回退到单线程下载
        }

        IOException lastError = null;
        // Two attempts: an IOException on the first is stored and retried on a fresh connection,
        // and on the second it is rethrown. SecurityException and other non-IO exceptions,
        // including a hash mismatch from downloadStreamToCache, are not caught and end the call at
        // once.
        for (int attempts = 0; attempts < 2; attempts++) {
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx fails the status check instead of reaching
            // another host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "WelteVio-Android-Launcher/2");
            // Identity encoding keeps the body byte-for-byte what the size and hash checks
            // describe.
            connection.setRequestProperty("Accept-Encoding", "identity");
            try {
                int status = connection.getResponseCode();
                if (status != HttpsURLConnection.HTTP_OK) {
                    throw new IOException("下载 " + label + " 失败（HTTP " + status + "）");
                }
                // This is -1 when no Content-Length is sent, and the comparisons below then skip.
                long announced = connection.getContentLengthLong();
                if (announced > MAX_PAYLOAD_BYTES) throw new IOException("远端文件大小超过上限（1 GB）");
                if (expectedSize > 0 && announced > 0 && announced != expectedSize) {
                    throw new IOException("远端文件大小与清单不一致（声明 " + expectedSize + " B，实际 " + announced + " B）");
                }
                // The manifest size wins when given; otherwise the announced length is used, and
                // -1 is treated as unknown by downloadStreamToCache.
                long total = expectedSize > 0 ? expectedSize : announced;
                try (InputStream input = connection.getInputStream()) {
                    return downloadStreamToCache(input, cacheDir, cacheFile, sha256, total, label, progress);
                }
            } catch (IOException error) {
                lastError = error;
                if (attempts == 1) throw lastError;
            } finally {
                connection.disconnect();
            }
        }
        throw lastError == null ? new IOException("下载 " + label + " 失败") : lastError;
    }

    /**
     * 将文件按字节均分为最多 {@code maxParts} 个连续区间（闭区间 [start,end]）。
     */
    static long[][] computeRanges(long fileSize, int maxParts) {
        // Returns an empty array for a non-positive size or part count; tryDownloadParallelRanges
        // treats a length of 1 or less as no parallelism.
        if (fileSize <= 0 || maxParts <= 0) return new long[0][0];
        // The part count is capped at fileSize so no range is empty, e.g. fileSize 3 with maxParts
        // 4 gives three one-byte ranges.
        int parts = (int) Math.min(maxParts, fileSize);
        long[][] ranges = new long[parts][2];
        long base = fileSize / parts;
        long remainder = fileSize % parts;
        long cursor = 0;
        for (int i = 0; i < parts; i++) {
            // The first remainder ranges get one extra byte: fileSize 10 with 4 parts gives base 2
            // and remainder 2, so sizes 3,3,2,2 and ranges [0,2],[3,5],[6,7],[8,9].
            long size = base + (i < remainder ? 1 : 0);
            ranges[i][0] = cursor;
            cursor += size;
            // The end is inclusive, matching the HTTP form bytes=start-end.
            ranges[i][1] = cursor - 1;
        }
        return ranges;
    }

    /** HEAD 探测服务器是否支持 Range 以及文件体积；不支持返回 -1。 */
    static long probeRangeLength(URL url, long expectedSize) {
        // Non-HTTPS URLs are refused without opening a connection.
        if (url == null || !"https".equalsIgnoreCase(url.getProtocol())) return -1;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("HEAD");
            connection.setRequestProperty("User-Agent", "WelteVio-Android-Launcher/2");
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Only a plain 200 counts; a redirect or an error disables the parallel path.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return -1;
            long length = connection.getContentLengthLong();
            // Files under 2 MiB return -1, so small payloads use the single stream.
            if (length < PARALLEL_THRESHOLD_BYTES || length > MAX_PAYLOAD_BYTES) return -1;
            // A size mismatch also returns -1; the single-stream path then reports the mismatch as
            // an error.
            if (expectedSize > 0 && length != expectedSize) return -1;
            String acceptRanges = connection.getHeaderField("Accept-Ranges");
            // The substring check on the lowercased value accepts e.g. "Bytes"; a missing header
            // or "none" returns -1.
            if (acceptRanges == null || !acceptRanges.toLowerCase(Locale.ROOT).contains("bytes")) return -1;
            return length;
        } catch (Exception ignored) {
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * 使用 HTTP Range 将资源包并发下载到临时文件。写入采用 RandomAccessFile seek，
     * 最终 SHA-256 校验仍由调用方完成。
     */
    static boolean tryDownloadParallelRanges(URL url, File tmpFile, long totalSize, String label,
                                             ProgressListener progress) {
        // The limits are checked again because this method can be called directly.
        if (totalSize < PARALLEL_THRESHOLD_BYTES || totalSize > MAX_PAYLOAD_BYTES) return false;
        long[][] ranges = computeRanges(totalSize, PARALLEL_THREADS);
        if (ranges.length <= 1) return false;
        String name = (label == null || label.isEmpty()) ? "资源包" : label;

        // Pre-sizing lets each task seek to its own offset and write without growing the file;
        // this handle closes at once, and each task opens its own.
        try (RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw")) {
            raf.setLength(totalSize);
        } catch (Exception ignored) {
            return false;
        }

        ExecutorService pool = Executors.newFixedThreadPool(ranges.length);
        final AtomicLong downloaded = new AtomicLong(0);
        // Shared across tasks: downloaded sums bytes from all slices, lastProgressNs throttles
        // callbacks, and failed lets one exhausted task stop the others at their next attempt.
        final AtomicLong lastProgressNs = new AtomicLong(System.nanoTime());
        final long startNs = System.nanoTime();
        final AtomicBoolean failed = new AtomicBoolean(false);
        try {
            List<Callable<Void>> tasks = new ArrayList<>(ranges.length);
            for (long[] range : ranges) {
                final long rangeStart = range[0];
                final long rangeEnd = range[1];
                tasks.add(() -> {
                    long written = 0;
                    int attempt = 0;
                    // Up to three requests per slice, each resuming at rangeStart + written; e.g.
                    // a slice [0,999] that broke after 400 bytes retries with bytes=400-999.
                    while (attempt < 3) {
                        // Checked only between attempts, so a running transfer continues until its
                        // read loop ends.
                        if (failed.get()) throw new IOException("并发分片已取消");
                        long localStart = rangeStart + written;
                        if (localStart > rangeEnd) break;
                        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
                        c.setInstanceFollowRedirects(false);
                        c.setConnectTimeout(10_000);
                        c.setReadTimeout(20_000);
                        c.setRequestMethod("GET");
                        c.setRequestProperty("User-Agent", "WelteVio-Android-Launcher/2");
                        c.setRequestProperty("Accept-Encoding", "identity");
                        c.setRequestProperty("Range", "bytes=" + localStart + "-" + rangeEnd);
                        try {
                            int status = c.getResponseCode();
                            // Anything but 206, including a 200 carrying the whole file, counts as
                            // a failed attempt.
                            if (status != HttpsURLConnection.HTTP_PARTIAL) {
                                throw new IOException("分片响应码非 206：" + status);
                            }
                            try (InputStream in = c.getInputStream();
                                 RandomAccessFile out = new RandomAccessFile(tmpFile, "rw")) {
                                out.seek(localStart);
                                byte[] buffer = new byte[(int) PROGRESS_STEP_BYTES];
                                long remaining = rangeEnd - rangeStart + 1 - written;
                                while (written < (rangeEnd - rangeStart + 1)) {
                                    int want = (int) Math.min(buffer.length, remaining);
                                    int read = in.read(buffer, 0, want);
                                    // An early end of stream leaves written short; the attempt
                                    // loop then retries the rest.
                                    if (read == -1) break;
                                    out.write(buffer, 0, read);
                                    written += read;
                                    remaining -= read;
                                    long total = downloaded.addAndGet(read);
                                    if (progress != null) {
                                        long now = System.nanoTime();
                                        long last = lastProgressNs.get();
                                        // Callbacks are throttled to one per 80 ms across all
                                        // threads: compareAndSet lets only the thread that claims
                                        // the slot report, while reaching the full size always
                                        // reports.
                                        if (total >= totalSize || now - last >= PROGRESS_INTERVAL_NS) {
                                            if (total >= totalSize || lastProgressNs.compareAndSet(last, now)) {
                                                long elapsed = now - startNs;
                                                // Average speed since the start, e.g. 8,000,000
                                                // bytes after 2 s gives 4,000,000 B/s; Math.max
                                                // avoids division by zero.
                                                long speed = (1_000_000_000L * total) / Math.max(1, elapsed);
                                                progress.onProgress(Math.min(total, totalSize), totalSize, speed,
                                                        "正在 " + PARALLEL_THREADS + " 路并发高速下载 " + name + "…");
                                            }
                                        }
                                    }
                                }
                                // The slice is complete, so this leaves the attempt loop without
                                // counting another attempt.
                                if (written == (rangeEnd - rangeStart + 1)) {
                                    break; // 本分片完成
                                }
                            }
                        } catch (Exception attemptError) {
                            // The third exception marks the whole download failed and propagates;
                            // earlier ones lead to a retry.
                            if (attempt == 2) {
                                failed.set(true);
                                throw attemptError;
                            }
                        } finally {
                            c.disconnect();
                        }
                        attempt++;
                    }
                    // Catches three attempts that ended short without throwing.
                    if (written != (rangeEnd - rangeStart + 1)) {
                        failed.set(true);
                        throw new IOException("分片未下载完整");
                    }
                    return null;
                });
            }
            // invokeAll waits for every task; get rethrows a task's exception wrapped in
            // ExecutionException, which the catch below turns into false.
            List<Future<Void>> futures = pool.invokeAll(tasks);
            for (Future<Void> f : futures) {
                f.get(); // 异常向上传播
            }
            // The bytes summed over all slices must equal the file size exactly.
            return downloaded.get() == totalSize;
        } catch (Exception e) {
            return false;
        } finally {
            // Releases the pool threads on both the success and failure paths.
            pool.shutdownNow();
        }
    }

    /**
     * Hashes and writes each chunk in one pass, so the file is never read a second time; the
     * caller owns and closes input. totalSize 0 or below means the size is unknown.
     */
    static File downloadStreamToCache(InputStream input, File cacheDir, File cacheFile,
                                      String sha256Expected, long totalSize, String displayName,
                                      ProgressListener progress) throws Exception {
        if (!isValidSha256(sha256Expected)) {
            throw new IllegalArgumentException("清单缺少有效的 SHA-256");
        }
        if (totalSize > MAX_PAYLOAD_BYTES) {
            throw new IOException("声明文件体积超出安全上限");
        }
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("无法创建缓存目录");
        }
        String label = (displayName == null || displayName.isEmpty()) ? "资源包" : displayName;
        String hashLower = sha256Expected.toLowerCase(Locale.ROOT);
        // The nanoTime suffix keeps temp names apart when calls for the same hash overlap.
        File tmpFile = new File(cacheDir, hashLower + "." + System.nanoTime() + ".tmp");

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            long startNs = System.nanoTime();
            long lastProgressNs = startNs;
            long lastProgressBytes = 0;

            if (progress != null) {
                progress.onProgress(0, Math.max(0, totalSize), 0, "正在下载 " + label + "…");
            }

            try (FileOutputStream fileOutput = new FileOutputStream(tmpFile)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // A body that passes either limit is stopped before that chunk is hashed or
                    // written.
                    if (total > MAX_PAYLOAD_BYTES) throw new IOException("下载体积超出安全上限（1 GB）");
                    if (totalSize > 0 && total > totalSize) {
                        throw new IOException("下载内容超出声明大小，已中断");
                    }
                    digest.update(buffer, 0, read);
                    fileOutput.write(buffer, 0, read);

                    if (progress != null) {
                        long now = System.nanoTime();
                        long byteGained = total - lastProgressBytes;
                        // Reports once 64 KiB has arrived since the last callback or 80 ms has
                        // passed, whichever comes first.
                        if (byteGained >= PROGRESS_STEP_BYTES || now - lastProgressNs >= PROGRESS_INTERVAL_NS) {
                            long elapsed = now - startNs;
                            long speed = (1_000_000_000L * total) / Math.max(1, elapsed);
                            // Math.max keeps totalBytes at least equal to the bytes downloaded
                            // when the size is unknown.
                            progress.onProgress(total, Math.max(total, totalSize), speed, "正在下载 " + label + "…");
                            lastProgressBytes = total;
                            lastProgressNs = now;
                        }
                    }
                }
                fileOutput.flush();
                try {
                    // sync pushes the data to storage before the rename; a sync failure is ignored
                    // and does not stop the download.
                    fileOutput.getFD().sync();
                } catch (IOException ignored) {
                }
            }

            // An empty body is rejected even when the size is unknown.
            if (total <= 0) {
                throw new IOException("下载返回空内容，请重试");
            }
            // With a known size, a short body fails here before any hashing is reported.
            if (totalSize > 0 && total != totalSize) {
                throw new IOException("下载中断，未收到完整文件（" + total + " / " + totalSize + " B）");
            }

            if (progress != null) {
                progress.onProgress(total, total, 0, "正在校验 " + label + " SHA-256…");
            }
            String actualHash = hex(digest.digest());
            if (!hashLower.equals(actualHash)) {
                throw new SecurityException("文件 SHA-256 校验未通过，已丢弃（期望 "
                        + hashLower.substring(0, 8) + "，实际 " + actualHash.substring(0, 8) + "）");
            }

            // The old cache file is cleared so the rename target is free.
            if (cacheFile.exists() && !cacheFile.delete()) {
                throw new IOException("无法替换旧缓存文件");
            }
            if (!tmpFile.renameTo(cacheFile)) {
                copyFile(tmpFile, cacheFile);
            }
            if (progress != null) {
                progress.onProgress(total, total, 0, label + " 下载并校验完成");
            }
            return cacheFile;
        } finally {
            // The temp is removed on every exit; after a successful rename it is already gone.
            if (tmpFile.exists()) tmpFile.delete();
        }
    }

    /**
     * Sums only regular files directly inside the directory, including leftover .tmp or .part
     * files; yields 0 if listing fails.
     */
    static long getCacheTotalBytes(File cacheDir) {
        if (cacheDir == null || !cacheDir.isDirectory()) return 0;
        long total = 0;
        File[] files = cacheDir.listFiles();
        if (files == null) return 0;
        for (File file : files) {
            if (file.isFile()) total += file.length();
        }
        return total;
    }

    /**
     * Counts only the lengths of files actually deleted; subdirectories are left alone.
     */
    static long clearCache(File cacheDir) {
        if (cacheDir == null || !cacheDir.isDirectory()) return 0;
        long freed = 0;
        File[] files = cacheDir.listFiles();
        if (files == null) return 0;
        for (File file : files) {
            if (file.isFile()) {
                long len = file.length();
                if (file.delete()) freed += len;
            }
        }
        return freed;
    }

    /**
     * Reads in 64 KiB chunks so large files are never held in memory; returns lowercase hex,
     * matching the lowercased expected hashes it is compared with.
     */
    static String sha256File(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Overwrites target; called only when renameTo fails.
     */
    private static void copyFile(File source, File target) throws IOException {
        try (InputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // & 0xff turns the signed byte into 0–255, so e.g. -1 prints as ff.
        for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }

    /**
     * Uses binary units, e.g. 1536 gives 1.5 KB and 5,242,880 gives 5.00 MB; Locale.US fixes the
     * dot separator, and with no GB tier 1 GiB shows as 1024.00 MB.
     */
    static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0));
    }
}
