package app.weltevio.installer

import app.weltevio.standin.device.GameInstallFixture
import java.io.File
import java.nio.file.Files
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** LocalInstallerMain's own core refusals (the app never sends these inputs), run as on the phone. */
class LocalInstallerCoreTest {
    private val pkg = "com.example.astralgame"
    private val root = Files.createTempDirectory("weltevio-main").toFile().also { GameInstallFixture.create(it) }
    private val helper = File(root, "data/local/tmp/weltevio-phone")
    private val bundle = File(root, "sdcard/Android/data/$pkg/files/" + GameInstallFixture.bundleRelativePath("1.8.2"))
    private val core = GameInstallFixture.coreBundle(GameInstallFixture.CORE_VERSION)
    private val vanilla = GameInstallFixture.vanillaBundle("1.8.2")

    @After fun clean() { root.deleteRecursively() }

    private fun run(vararg args: String): String {
        val builder = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp",
            System.getProperty("java.class.path"), LocalInstallerMain::class.java.name) + args).redirectErrorStream(true)
        builder.environment()["WELTEVIO_DEVICE_ROOT"] = root.path
        builder.environment()["PATH"] = File("stubs/device/bin").absolutePath + File.pathSeparator + System.getenv("PATH")
        val out = builder.start().inputStream.bufferedReader().readText()
        val line = out.lines().firstOrNull { it.startsWith("WELTEVIO_RESULT:") } ?: throw AssertionError(out)
        return String(Base64.getDecoder().decode(line.substringAfter(':')), Charsets.UTF_8)
    }

    @Test
    fun installAndRestoreRefuseWhatTheyCannotVerify() {
        val sha = CorePluginTest::sha
        val games = GameInstallFixture.GAME_VERSIONS.joinToString(",") {
            "\"$it\":{\"vanillaSha256\":\"${sha(GameInstallFixture.vanillaBundle(it))}\"}"
        }
        File(helper, "current").mkdirs()
        File(helper, "current/core-spec.json").writeText(
            "{\"schema\":1,\"version\":\"2.4.0\",\"size\":${core.size},\"sha256\":\"${sha(core)}\",\"gameVersions\":{$games}}")
        val candidate = File(helper, "current/candidate.__data")
        // A candidate that is not the spec's runtime is never written.
        candidate.writeBytes(vanilla)
        assertEquals("错误：星枢核心运行包校验失败，未安装", run("install", pkg))
        assertArrayEquals(vanilla, bundle.readBytes())
        // A confirmed conflict whose file has changed since is neither archived nor replaced.
        candidate.writeBytes(core)
        val other = GameInstallFixture.coreBundle("other-plugin")
        bundle.writeBytes(other)
        assertTrue(run("install-conflict:" + sha(vanilla), pkg).startsWith("错误：冲突文件已变化"))
        assertArrayEquals(other, bundle.readBytes())
        assertFalse(File(helper, "$pkg/conflicts").exists())
        // A bundle that is no UnityFS file is left alone.
        bundle.writeBytes(ByteArray(256))
        assertTrue(run("install", pkg).startsWith("无法识别当前资源包，未安装"))
        // Restoring needs a verified vanilla copy.
        bundle.writeBytes(core)
        assertEquals("错误：缺少已校验的原版备份，无法恢复", run("restore", pkg))
        // A game version the spec does not list: refused with the inspection text.
        File(root, "device/packages/$pkg.version").writeText("1.7.0")
        val text = run("install", pkg)
        assertTrue(text, text.startsWith("未知版本：官服 1.7.0 不在星枢核心 2.4.0 的支持列表中"))
        assertArrayEquals(core, bundle.readBytes())
    }
}
