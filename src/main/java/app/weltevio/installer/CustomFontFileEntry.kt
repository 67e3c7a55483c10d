/*
 * Pairs a file name with its size in bytes, immutably.
 */
package app.weltevio.installer

data class CustomFontFileEntry(val name: String, val sizeBytes: Long)
