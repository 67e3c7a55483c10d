/*
 * Immutable per-mod progress snapshot; every field defaults to empty or zero.
 */
package app.weltevio.installer

data class ModProgressState(
    val modId: String = "",
    val received: Long = 0L,
    val total: Long = 0L,
    val speed: Long = 0L,
    val stage: String = "",
)
