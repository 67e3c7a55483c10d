/*
 * Every field is a val with a default, so a bare constructor gives disabled, cover fill,
 * brightness and speed 1, muted at 0.7 volume.
 */
package app.weltevio.installer

data class LobbyBgConfigState(
    val enabled: Boolean = false,
    val selectedFile: String = "",
    val syncSubPanels: Boolean = false,
    val randomOnLobby: Boolean = false,
    val fillMode: String = "cover",
    val brightness: Float = 1f,
    val speed: Float = 1f,
    val muted: Boolean = true,
    val volume: Float = 0.7f,
    val muteVanillaBgm: Boolean = false
)
