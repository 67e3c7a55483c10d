/*
 * Renders the bottom navigation bar for the controller's active tab, and makes it translucent when
 * a wallpaper is present.
 */
package app.weltevio.installer

import androidx.compose.runtime.Composable

@Composable
internal fun BottomBarContent(
    hasWallpaper: Boolean,
    controller: AppController
) {
    WelteVioBottomNavBar(
        activeTab = controller.activeTab,
        translucent = hasWallpaper,
        onSelect = { tab ->
            controller.setActiveTab(tab)
            when (tab) {
                // Workshop passes a 5_000L staleness limit, customize refreshes on every
                // selection, and other tabs only switch.
                NavTab.WORKSHOP -> controller.refreshWorkshopIfStale(5_000L)
                NavTab.CUSTOMIZE -> controller.refreshCustomizeStateAsync()
                else -> Unit
            }
        }
    )
}
