/*
 * Bundles a package name, hash and summary as one immutable value.
 */
package app.weltevio.installer

data class ConflictPrompt(val packageName: String, val hash: String, val summary: String)
