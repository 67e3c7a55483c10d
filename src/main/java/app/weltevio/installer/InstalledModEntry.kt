/*
 * Records one installed mod's identity, sha256 and counts; isXspkgModule matches installKind
 * "xspkg" ignoring case.
 */
package app.weltevio.installer

data class InstalledModEntry(
    val id: String,
    val name: String,
    val version: String,
    val sha256: String,
    val installKind: String,
    val declaredCount: Int,
    val presentCount: Int
) {
    val isXspkgModule: Boolean
        get() = installKind.equals("xspkg", ignoreCase = true)
}
