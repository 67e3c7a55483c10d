/*
 * Fallback key function that maps any item to null.
 */
package app.weltevio.installer

private val ModsScreenDefaultKey: (Any) -> Any? = { null }
