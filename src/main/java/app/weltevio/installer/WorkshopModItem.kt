/*
 * Renders the mod at a list index as a clickable card. Each composition works out install state
 * from the controller's installed list and the download cache, then hands it to the card content
 * builder with progress and thumbnail. A preview loader starts when the mod has a preview URL.
 */
package app.weltevio.installer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import java.io.File

internal class WorkshopModItem(
    private val items: List<AndroidWorkshopClient.WorkshopMod?>,
    private val controller: AppController,
    private val cacheDir: File,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The entry at this index must be non-null, or this throws.
        val mod = items[index]!!
        val xspkg = mod.isXspkgModule
        val installed = controller.installedMods.firstOrNull { existing -> existing.id == mod.id }
        // True only if an installed mod with the same id has an equal hash ignoring case, so ABC1
        // matches abc1.
        val sameInstalled = installed != null && installed.sha256.equals(mod.sha256, ignoreCase = true)
        val cached = PayloadDownloadManager.hasCachedFile(
            cacheDir,
            mod.sha256,
            mod.sizeBytes,
        )
        // Progress is kept only when it belongs to this mod, otherwise null.
        val modProgress = controller.modProgress.takeIf { progress -> progress.modId == mod.id }
        if (mod.previewUrl.isNotEmpty()) {
            // Keyed on the URL, so loading restarts only when the URL changes.
            LaunchedEffect(mod.previewUrl) { previewLoader(controller, mod) }
        }
        OutlinedCard(
            onClick = cardClick(controller, mod),
            colors = CardDefaults.outlinedCardColors(
                containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
            ),
            shape = RoundedCornerShape(18.dp),
            content = cardContent(
                mod,
                modProgress,
                controller,
                if (mod.previewUrl.isNotEmpty()) controller.thumbnails[mod.previewUrl] else null,
                xspkg,
                sameInstalled,
                cached,
            ),
        )
    }

}
