/*
 * Packs encoded frames and optional audio into one little-endian container. The container holds a
 * 40-byte header, then a 12-byte index entry per frame, then the frame bodies in order, then the
 * audio bytes. Both write paths check dimensions, frame rate, frame count and every frame size
 * first, and build the header and index from the frame lengths alone. They then stream everything
 * into a sibling .tmp file, and only after that do they replace the target through
 * finalizeTempFile. Any failure inside the write deletes the .tmp file and is rethrown as an
 * IOException.
 */
package app.weltevio.installer

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

object XsvidWriter {
    private const val MAGIC = 0x44565358
    /**
     * Upper bound on frame count enforced by validateHeaderParams; the profiles' maxFrames of 3550
     * stays below it.
     */
    private const val MAX_FRAMES_HARD_LIMIT = 3600

    data class TranscodeProfile(
        val maxWidth: Int,
        val maxHeight: Int,
        val targetFps: Double,
        val jpegQuality: Int,
        val maxFrames: Int
    )

    /**
     * Size of the fixed part before the index: six ints, one long, the audio length int and a zero
     * int total 40 bytes, which must match what buildHeaderAndIndex writes.
     */
    private const val HEADER_BYTES = 40

    /**
     * 按时长（限制在 1~300 秒）分档选择分辨率、帧率与 JPEG 质量；
     * fallbackMode 为 true 时使用更保守的档位。
     */
    fun selectAdaptiveProfile(durationSec: Double, fallbackMode: Boolean = false): TranscodeProfile {
        // Duration is clamped first, so zero or negative durations fall into the shortest tier and
        // anything above 300 s is treated as 300 s.
        val d = durationSec.coerceIn(1.0, 300.0)
        return if (!fallbackMode) {
            // In the longest tier fps is capped at 3500 / d so the frame count stays near 3500: at
            // d = 300 this gives 11.67 fps instead of 12.
            when {
                d <= 45 -> TranscodeProfile(960, 540, 18.0, 80, 3550)
                d <= 120 -> TranscodeProfile(854, 480, 15.0, 75, 3550)
                d <= 240 -> TranscodeProfile(768, 432, 12.0, 72, 3550)
                else -> TranscodeProfile(720, 406, minOf(12.0, 3500.0 / d), 70, 3550)
            }
        } else {
            // For d above 180 the fallback cap of 8 fps is always below 3500 / d (at least 11.67
            // after clamping), so 8 fps is what applies.
            when {
                d <= 90 -> TranscodeProfile(854, 480, 12.0, 76, 3550)
                d <= 180 -> TranscodeProfile(768, 432, 10.0, 72, 3550)
                else -> TranscodeProfile(720, 406, minOf(8.0, 3500.0 / d), 70, 3550)
            }
        }
    }

    fun computeCalibratedFpsMilli(frameCount: Int, durationUs: Long, fallbackFpsMilli: Int): Int {
        // With no frames or under 0.1 s of duration the measurement is unreliable, so the fallback
        // is used, still clamped to the accepted range.
        if (frameCount <= 0 || durationUs < 100_000L) {
            return fallbackFpsMilli.coerceIn(1000, 60000)
        }
        // Result is frames per second times 1000, computed in Long before dividing: 300 frames
        // over 10,000,000 µs gives 300e9 / 1e7 = 30000.
        val fpsMilli = ((frameCount * 1_000_000_000L).toDouble() / durationUs.toDouble()).roundToInt()
        return fpsMilli.coerceIn(1000, 60000)
    }

    fun writePackage(
        outputFile: File,
        width: Int,
        height: Int,
        fpsMilli: Int,
        frames: List<ByteArray>,
        audioFile: File? = null
    ) {
        validateHeaderParams(width, height, fpsMilli, frames.size)
        for ((i, frame) in frames.withIndex()) {
            val len = frame.size
            // Each frame must be 16 bytes to 4 MiB; this runs before any file is created, so a bad
            // frame leaves the disk untouched.
            require(len in 16..4_194_304) { "第 $i 帧大小无效: $len" }
        }
        // Audio is read fully into memory, capped at 64 MB; a null, non-regular or empty file
        // means the package has no audio.
        val audioBytes = readAudioBytesIfValid(audioFile)
        ensureParentDir(outputFile)
        // Writing to a .tmp sibling means a partial write never replaces an existing package.
        val tmp = File(outputFile.parentFile, "${outputFile.name}.tmp")
        try {
            val frameLens = IntArray(frames.size) { frames[it].size }
            val header = buildHeaderAndIndex(
                width, height, fpsMilli, frameLens, audioBytes?.size ?: 0
            )
            BufferedOutputStream(FileOutputStream(tmp), 64 * 1024).use { out ->
                out.write(header)
                for (frame in frames) out.write(frame)
                if (audioBytes != null && audioBytes.isNotEmpty()) out.write(audioBytes)
                out.flush()
            }
            finalizeTempFile(tmp, outputFile)
        } catch (t: Throwable) {
            tmp.delete()
            // The temp file is removed first, then non-IO failures are wrapped so callers deal
            // with a single exception type.
            throw if (t is IOException) t else IOException(t.message ?: "写入动态视频包失败", t)
        }
    }

    /** 从缓存文件流式写入帧体。 */
    fun writePackageFromRawStream(
        outputFile: File,
        width: Int,
        height: Int,
        fpsMilli: Int,
        rawFramesFile: File,
        frameLengths: IntArray,
        audioFile: File? = null
    ) {
        validateHeaderParams(width, height, fpsMilli, frameLengths.size)
        var totalVideo = 0L
        for ((i, len) in frameLengths.withIndex()) {
            require(len in 16..4_194_304) { "第 $i 帧大小无效: $len" }
            totalVideo += len
        }
        // The cache must hold exactly the sum of frameLengths, because the index offsets are
        // computed from frameLengths and not from the cache contents.
        if (!rawFramesFile.isFile || rawFramesFile.length() != totalVideo) {
            throw IOException("帧缓存长度不匹配: 预期 $totalVideo 字节，实际 ${rawFramesFile.length()} 字节")
        }
        val audioSource = if (audioFile != null && audioFile.isFile && audioFile.length() > 0L) {
            require(audioFile.length() <= 64L * 1024 * 1024) { "伴音体积超过 64 MB" }
            audioFile
        } else null
        // The 64 MB cap guarantees the conversion to Int does not overflow.
        val audioLen = audioSource?.length()?.toInt() ?: 0
        ensureParentDir(outputFile)
        val tmp = File(outputFile.parentFile, "${outputFile.name}.tmp")
        try {
            val header = buildHeaderAndIndex(width, height, fpsMilli, frameLengths, audioLen)
            val buffer = ByteArray(64 * 1024)
            BufferedOutputStream(FileOutputStream(tmp), 64 * 1024).use { out ->
                out.write(header)
                var copied = 0L
                BufferedInputStream(FileInputStream(rawFramesFile), 64 * 1024).use { input ->
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        copied += n
                    }
                }
                // Checks the copied byte count again, in case the cache changed size after the
                // length check above.
                if (copied != totalVideo) {
                    throw IOException("流式写入帧长度异常: $copied != $totalVideo")
                }
                if (audioSource != null && audioLen > 0) {
                    BufferedInputStream(FileInputStream(audioSource), 64 * 1024).use { input ->
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                        }
                    }
                }
                out.flush()
            }
            finalizeTempFile(tmp, outputFile)
        } catch (t: Throwable) {
            tmp.delete()
            throw if (t is IOException) t else IOException(t.message ?: "流式写入动态视频包失败", t)
        }
    }

    private fun validateHeaderParams(width: Int, height: Int, fpsMilli: Int, frameCount: Int) {
        require(width >= 2 && width <= 2048 && height >= 2 && height <= 2048) {
            "分辨率超出范围: ${width}x${height}"
        }
        require(fpsMilli in 1000..60000) { "帧率超出范围: $fpsMilli" }
        require(frameCount in 1..MAX_FRAMES_HARD_LIMIT) { "视频帧数无效: $frameCount" }
    }

    private fun readAudioBytesIfValid(audioFile: File?): ByteArray? {
        return if (audioFile != null && audioFile.isFile && audioFile.length() > 0L) {
            require(audioFile.length() <= 64L * 1024 * 1024) { "伴音体积超过 64 MB" }
            audioFile.inputStream().use { it.readBytes() }
        } else null
    }

    private fun ensureParentDir(outputFile: File) {
        outputFile.parentFile?.let { parent ->
            if (!parent.isDirectory && !parent.mkdirs()) {
                throw IOException("无法创建输出目录: ${parent.absolutePath}")
            }
        }
    }

    private fun buildHeaderAndIndex(
        width: Int,
        height: Int,
        fpsMilli: Int,
        frameLengths: IntArray,
        audioLength: Int
    ): ByteArray {
        val n = frameLengths.size
        // Each index entry is an 8-byte absolute offset followed by a 4-byte length.
        val indexBytes = n * 12
        val dataOffset = (HEADER_BYTES + indexBytes).toLong()
        var cursor = dataOffset
        val frameOffsets = LongArray(n)
        // Offsets are absolute file positions: two frames of 100 and 200 bytes give a data start
        // of 40 + 24 = 64, offsets 64 and 164, and audio at 364.
        for (i in frameLengths.indices) {
            frameOffsets[i] = cursor
            cursor += frameLengths[i].toLong()
        }
        // An audio offset of 0 marks no audio; real data can never start there, since it always
        // follows the header.
        val audioOffset = if (audioLength <= 0) 0L else cursor

        val header = ByteBuffer.allocate(HEADER_BYTES + indexBytes)
            .order(ByteOrder.LITTLE_ENDIAN)
        header.putInt(MAGIC)
        header.putInt(1)
        header.putInt(width)
        header.putInt(height)
        header.putInt(fpsMilli)
        header.putInt(n)
        header.putLong(audioOffset)
        header.putInt(audioLength)
        // Zero int that brings the fixed header to exactly HEADER_BYTES.
        header.putInt(0)
        for (i in frameOffsets.indices) {
            header.putLong(frameOffsets[i])
            header.putInt(frameLengths[i])
        }
        return header.array()
    }

    private fun finalizeTempFile(tmp: File, outputFile: File) {
        // The old package is deleted first because the behaviour of File.renameTo with an existing
        // target depends on the platform.
        if (outputFile.exists() && !outputFile.delete()) {
            throw IOException("无法覆盖旧动态包: ${outputFile.name}")
        }
        if (!tmp.renameTo(outputFile)) {
            // 重命名失败时改为复制后删除临时文件
            RandomAccessFile(tmp, "r").use { input ->
                FileOutputStream(outputFile).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                    }
                    // Forces the copied bytes to storage before the temp file is deleted, so a
                    // crash cannot leave both copies incomplete.
                    output.fd.sync()
                }
            }
            tmp.delete()
        }
    }
}
