/*
 * Immutable set of home UI debug toggles; every boolean starts off, and HUD opacity starts at 100.
 */
package app.weltevio.installer

data class HomeUiDebugState(
    val hideVanillaBgAnim: Boolean = false,
    val compactLobbyBadges: Boolean = false,
    val showDebugOutline: Boolean = false,
    val customHudOpacity: Int = 100,
    val hideLobbyAds: Boolean = false,
)
