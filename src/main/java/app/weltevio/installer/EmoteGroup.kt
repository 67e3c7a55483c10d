/*
 * Pairs a group id and name with its list of emotes.
 */
package app.weltevio.installer

data class EmoteGroup(
    val id: String,
    val name: String,
    val emotes: List<EmoteItem>,
)
