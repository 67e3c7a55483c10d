/*
 * Fills the scaffold body with the screen for the controller's active tab, inset by the scaffold's
 * padding. The launch and mods screens get callbacks that switch tabs and start the same refreshes
 * that bottom-bar selection starts.
 */
package app.weltevio.installer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun ScaffoldContent(
    innerPadding: PaddingValues,
    controller: AppController
) {
    Box(
        Modifier.fillMaxSize().padding(innerPadding)
    ) {
        when (controller.activeTab) {
            NavTab.LAUNCH -> LoaderScreen(
                controller = controller,
                onOpenMods = { controller.setActiveTab(NavTab.MODS) },
                onOpenCustomize = {
                    controller.setActiveTab(NavTab.CUSTOMIZE)
                    controller.refreshCustomizeStateAsync()
                }
            )

            NavTab.MODS -> ModsScreen(
                controller = controller,
                onOpenWorkshop = {
                    controller.setActiveTab(NavTab.WORKSHOP)
                    controller.refreshWorkshopIfStale(5_000L)
                }
            )

            NavTab.WORKSHOP -> WorkshopScreen(controller)
            NavTab.CUSTOMIZE -> CustomizeScreen(controller)
            NavTab.SETTINGS -> SettingsScreen(controller)
        }
    }
}
