/*
 * Stops an AnimatedImageDrawable when a Compose DisposableEffect leaves composition, and ignores
 * any exception that stop throws.
 */
package app.weltevio.installer

import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.compose.runtime.DisposableEffectResult

/**
 * AnimatedImageDrawable exists only from API 28 onward.
 */
@RequiresApi(Build.VERSION_CODES.P)
internal class EmoteStickerDisposable(
    private val anim: AnimatedImageDrawable,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            anim.stop()
        } catch (_: Exception) { }
    }
}
