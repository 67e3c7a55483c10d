/*
 * Immutable progress snapshot with an active flag; defaults describe an idle, zeroed state.
 */
package app.weltevio.installer

data class RuntimeProgressState(
    val active: Boolean = false,
    val received: Long = 0L,
    val total: Long = 0L,
    val speed: Long = 0L,
    val stage: String = "",
)
