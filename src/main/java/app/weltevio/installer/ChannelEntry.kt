/*
 * Holds one row of package details; data-class equality compares all eight fields.
 */
package app.weltevio.installer

data class ChannelEntry(
    val packageName: String,
    val label: String,
    val platform: String,
    val versionName: String,
    val hasCatalog: Boolean,
    val running: Boolean,
    val installState: String,
    val resolvedRel: String,
)
