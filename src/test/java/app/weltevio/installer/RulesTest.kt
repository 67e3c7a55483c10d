/*
 * Plain unit tests, with no Robolectric or device, for helper objects: the Addressables catalog
 * parser, cache-conflict checks and companion search, download range splitting and byte
 * formatting, settings and catalog text normalisation, and MiniJson. refused expects an
 * IOException whose message contains the given text. ints builds the little-endian, base64-encoded
 * int arrays that the catalog fields use.
 */
package app.weltevio.installer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64

/** First-commit rules the jobs rest on that no screen test reaches. */
class RulesTest {
    private fun refused(text: String, block: () -> Any?) {
        // A normal return from the block makes error null, which fails the assert with the message
        // null.
        val error = runCatching(block).exceptionOrNull()
        assertTrue("$error", error is IOException && error.message!!.contains(text))
    }

    /**
     * Each int takes 4 little-endian bytes; extra appends that many zero bytes, which the catalog
     * test uses to add a trailing byte.
     */
    private fun ints(vararg v: Int, extra: Int = 0): String {
        val b = ByteBuffer.allocate(v.size * 4 + extra).order(ByteOrder.LITTLE_ENDIAN)
        v.forEach { b.putInt(it) }
        return Base64.getEncoder().encodeToString(b.array())
    }

    @Test
    fun addressablesCatalogNeedsOneRuntimeEntryAndNoTrailingBytes() {
        val name = "AstralParty.Runtime.dll".toByteArray()
        // The key data is a 0 byte, then the 4-byte length and the bytes of the runtime assembly
        // name.
        val keys = ByteBuffer.allocate(5 + name.size).order(ByteOrder.LITTLE_ENDIAN).put(0).putInt(name.size).put(name)
        // A 32-character hex id; the expected result is this id, taken from the internal id that
        // ends in .bundle.
        val id = "0123456789abcdef0123456789abcdef"
        fun catalog(buckets: String) = mapOf<String, Any>(
            "m_KeyDataString" to Base64.getEncoder().encodeToString(keys.array()),
            "m_BucketDataString" to buckets,
            "m_EntryDataString" to ints(1, 0, 0, -1, 0, 0, 0, 0),
            "m_InternalIds" to listOf("{App.WebServerConfig.Path}/$id.bundle"))
        // With this single bucket, the id between the last slash and .bundle is returned.
        assertEquals(id, AddressablesCatalog.managedBundleId(catalog(ints(1, 0, 1, 0))))
        // A second bucket of the same shape makes the runtime entry appear twice, and the catalog
        // is refused.
        refused("重复的运行时条目") { AddressablesCatalog.managedBundleId(catalog(ints(2, 0, 1, 0, 0, 1, 0))) }
        // The valid bucket data plus one zero byte is refused, so the parser must consume the
        // buffer exactly.
        refused("尾随字节") { AddressablesCatalog.managedBundleId(catalog(ints(1, 0, 1, 0, extra = 1))) }
    }

    @Test
    fun cacheConflictReplaceableAndCompanionOrder() {
        val dir = Files.createTempDirectory("cache").toFile()
        // Each file defaults to the single byte 1, and parent folders are created as needed.
        fun file(path: String, bytes: ByteArray = byteArrayOf(1)) = File(dir, path).apply { parentFile.mkdirs(); writeBytes(bytes) }
        val rollback = file("rollback", byteArrayOf(7))
        // The lower-case hex SHA-256 of the rollback content, the single byte 7.
        val sha = MessageDigest.getInstance("SHA-256").digest(byteArrayOf(7)).joinToString("") { "%02x".format(it) }
        val unity = file("existing", "UnityFS\u0000".toByteArray() + ByteArray(120))
        assertTrue(CacheConflict.replaceable(unity, rollback, sha))
        // The same hash in upper case is refused, so the comparison is case-sensitive.
        assertFalse(CacheConflict.replaceable(unity, rollback, sha.uppercase()))
        // A 200-byte file without the UnityFS header is not replaceable, even with a matching
        // rollback.
        assertFalse(CacheConflict.replaceable(file("plain", ByteArray(200)), rollback, sha))

        val bundles = "com.unity.addressables/AssetBundles/"
        val cubism = file("Plugins/x86_64/Live2DCubismCore.dll")
        file(bundles + "4da1f23c112208b0f8df2a1327b4e4ce/3c7700aa58877b365d45231b1225fcbb/__info")
        // Cubism and a legacy __info without its __data are no companions on their own.
        assertEquals(emptyList<File>(), CacheConflict.findCompanions(dir, unity))
        val deps = file("runtime_dependencies.json")
        val ui = file("dependence/apx_modern_assist_ui.bundle")
        val primary = file(bundles + "be8a6f7fa87357b26096b5a0ada25e0b/b7a6b1b538aa75bef22b9d95f0ff93bf/__data")
        val info = file(bundles + "be8a6f7fa87357b26096b5a0ada25e0b/b7a6b1b538aa75bef22b9d95f0ff93bf/__info")
        // The conflict file itself is left out, yet its __info still follows it.
        assertEquals(listOf(deps, ui, info, cubism), CacheConflict.findCompanions(dir, primary))
    }

    @Test
    fun downloadRangesAndByteTexts() {
        // 10 bytes over 4 parts: the first 10 mod 4 = 2 parts get 3 bytes and the rest get 2, as
        // inclusive start and end pairs.
        val ranges = PayloadDownloadManager.computeRanges(10, 4).map { it.toList() }
        assertEquals(listOf(listOf(0L, 2L), listOf(3L, 5L), listOf(6L, 7L), listOf(8L, 9L)), ranges)
        // Parts are capped by the byte count: 2 bytes give 2 ranges, and 0 bytes give none.
        assertEquals(2, PayloadDownloadManager.computeRanges(2, 4).size)
        assertEquals(0, PayloadDownloadManager.computeRanges(0, 4).size)
        // Values below 1024 stay in bytes; KB shows one decimal (1536 gives 1.5 KB) and MB shows
        // two (3 shl 20 gives 3.00 MB).
        assertEquals(listOf("1023 B", "1.5 KB", "3.00 MB"), listOf(1023L, 1536L, 3L shl 20).map(PayloadDownloadManager::formatBytes))
    }

    @Test
    fun settingsAndCatalogTexts() {
        // Input is trimmed, upper-cased and gets a # prefix.
        assertEquals("#1370F3", ThemePalette.normalizeHex(" 1370f3 "))
        assertEquals("#ABCDEF", ThemePalette.normalizeHex("#abcdef"))
        // null, a short value, a double #, a non-hex digit and seven digits all fall back to
        // DEFAULT_CUSTOM_HEX.
        for (bad in listOf(null, "#abc", "##123456", "12345g", "1234567")) {
            assertEquals(ThemePalette.DEFAULT_CUSTOM_HEX, ThemePalette.normalizeHex(bad))
        }
        // Entries are trimmed, lower-cased and de-duplicated, while a and x/y are dropped.
        assertEquals("free-camera,hand-monitor",
            OfficialModulesCatalog.toSafeCsv(listOf(" Free-Camera", "free-camera", "a", "x/y", "hand-monitor")))
        val base = GameEmoteCatalog.BASE_URL
        // Input is trimmed, and only 101_09 gets the ?v=anim2 suffix; a blank id gives the empty
        // string.
        assertEquals("${base}UT_Item_Emoji_101_09.webp?v=anim2", GameEmoteCatalog.imageUrl("UT_Item_Emoji_101_09"))
        assertEquals("${base}UT_Item_Emoji_101_01.webp", GameEmoteCatalog.imageUrl(" UT_Item_Emoji_101_01 "))
        assertEquals("", GameEmoteCatalog.imageUrl(" "))
        assertEquals("com.example.astralgame", GamePackageCatalog.requireValidPackageName("com.example.astralgame"))
        // A name with a semicolon and the empty name are both refused with
        // IllegalArgumentException.
        for (bad in listOf("com.example.astralgame;id", "")) {
            assertTrue(runCatching { GamePackageCatalog.requireValidPackageName(bad) }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test
    fun miniJsonRefusesMalformedAndKeepsNamedFields() {
        // Each of these inputs is refused: a non-object top level, a trailing comma, trailing
        // text, a bad literal, a bad escape, an unterminated string and a bare decimal point.
        for (bad in listOf("[1]", "{\"a\":1,}", "{\"a\":1} x", "{\"a\":tru}", "{\"a\":\"x\\q\"}", "{\"a\":\"x", "{\"a\":1.}")) {
            refused("JSON") { MiniJson.parseObject(bad) }
        }
        // 70 nested arrays exceed the depth limit.
        refused("嵌套过深") { MiniJson.parseObject("{\"a\":" + "[".repeat(70) + "]".repeat(70) + "}") }
        val kept = MiniJson.parseObjectFields("{\"a\":1,\"b\":{\"a\":2},\"c\":[1.5,\"\\u4e2d\"]}", setOf("a", "c"))
        assertEquals(mapOf("a" to 1L, "c" to listOf(1.5, "中")), kept)
    }
}
