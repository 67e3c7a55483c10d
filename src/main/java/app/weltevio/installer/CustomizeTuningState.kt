/*
 * Holds the user's customization choices as one immutable value, with font settings and a nested
 * set of home UI debug flags.
 */
package app.weltevio.installer

/**
 * By default no profile is active, every profile list is empty, no font is chosen, and heading
 * replacement is on.
 */
data class CustomizeTuningState(
    val activeCardProfile: String? = null,
    val cardProfiles: List<String> = emptyList(),
    val activeAudioProfile: String? = null,
    val audioProfiles: List<String> = emptyList(),
    val activeCharacterProfile: String? = null,
    val characterProfiles: List<String> = emptyList(),
    val selectedFontFamily: String? = null,
    val selectedFontFile: String? = null,
    val fontCjkOnly: Boolean = false,
    val fontReplaceHeadings: Boolean = true,
    val homeUiDebug: HomeUiDebugState = HomeUiDebugState(),
)
