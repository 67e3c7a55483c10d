/*
 * Describes one emote and carries its group's id and name alongside its own.
 */
package app.weltevio.installer

data class EmoteItem(
    val id: String,
    val name: String,
    val groupId: String,
    val groupName: String,
    val animated: Boolean,
)
