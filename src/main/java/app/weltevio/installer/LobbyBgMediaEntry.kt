/*
 * Lists one lobby background media item: name, kind, byte size, modifiedAt.
 */
package app.weltevio.installer

data class LobbyBgMediaEntry(
    val name: String,
    val kind: String,
    val sizeBytes: Long,
    val modifiedAt: Long
)
