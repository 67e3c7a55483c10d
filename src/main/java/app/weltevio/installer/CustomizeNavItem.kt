package app.weltevio.installer

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Visible only in this file. Badge is optional and is null when omitted.
 */
private data class CustomizeNavItem(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val badge: String? = null,
)
