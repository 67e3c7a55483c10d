/*
 * Builds the top app bar with a title and actions driven by the controller, over a
 * surface-coloured background.
 */
package app.weltevio.installer

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

@Composable
internal fun TopBarContent(
    hasWallpaper: Boolean,
    controller: AppController
) {
    TopAppBar(
        title = { AppBarTitle(controller) },
        actions = { AppBarActions(controller) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = if (hasWallpaper) 0.78f else 0.96f)
        )
    )
}
