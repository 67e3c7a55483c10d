package app.weltevio.installer

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Badge is optional and is null when omitted.
 */
internal data class CustomizeNavItem(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val badge: String? = null,
)
