/*
 * Turns download and verification callbacks into controller updates, computing a whole percentage
 * from byte counts and posting every progress-bar and status-text change through runOnUiThread.
 */
package app.weltevio.installer

internal class ApkDownloadListener(private val controller: AppController) : ReleaseUpdates.DownloadListener {
    /**
     * A getter, so each use re-reads the controller's current activity instead of keeping one
     * captured at construction.
     */
    private val activity get() = controller.activity
    override fun progress(loaded: Long, total: Long) {
        // An unknown or zero total shows 0%. Clamping covers loaded exceeding total, e.g. 3000 of
        // 2000 gives 100.
        val pct = if (total > 0) ((loaded * 100L) / total).toInt().coerceIn(0, 100) else 0
        activity.runOnUiThread {
            controller.setUpdateProgressPct(pct)
            controller.setUpdateStatusText("正在下载新版 APK… $pct%")
        }
    }

    override fun verifying() {
        activity.runOnUiThread {
            controller.setUpdateVerifying(true)
            controller.setUpdateStatusText("正在校验 APK SHA-256 与签名…")
        }
    }
}
