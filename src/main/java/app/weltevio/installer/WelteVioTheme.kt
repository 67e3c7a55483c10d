/*
 * Builds the app's Material 3 theme from a fixed type scale, a rounded shape set and a color
 * scheme derived from a theme id or custom hex plus a light/dark flag. buildWelteVioColorScheme
 * picks a seed hex, passes it with the dark flag to ThemePalette.fromCustomHex, and maps the
 * resulting palette roles onto Material color slots, adding fixed tertiary and error colors.
 * WelteVioTheme decides darkness from the brightness mode and system setting, builds the scheme,
 * matches system bar icon contrast to it, and wraps content in MaterialTheme.
 */
package app.weltevio.installer

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Only these six styles are overridden; every other Typography slot keeps the Material default
 * from the constructor.
 */
private val WelteVioTypography = Typography(
    headlineSmall = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 28.sp,
    ),
    titleLarge = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 24.sp,
    ),
    titleMedium = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 21.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 13.5.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 19.sp,
    ),
    bodySmall = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 17.sp,
    ),
    labelMedium = TextStyle(
        fontSize = 11.5.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 16.sp,
    ),
)

/**
 * Corner radii rise from 8dp to 28dp across the five Material size steps, so larger components get
 * rounder corners.
 */
private val WelteVioShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Every theme id goes through fromCustomHex, so built-in palettes are regenerated from their
 * primary color for the requested brightness rather than used as stored; "custom" seeds from the
 * normalized user hex and "obsidian" from a fixed blue.
 */
fun buildWelteVioColorScheme(themeId: String, customHex: String, isDark: Boolean): ColorScheme {
    // basePalette is read only in the else branch below, for its primary color.
    val basePalette = ThemePalette.byId(themeId)
    val palette = ThemePalette.fromCustomHex(
        when (themeId) {
            "custom" -> ThemePalette.normalizeHex(customHex)
            "obsidian" -> "#3B82F6"
            else -> ThemePalette.formatHex(basePalette.primary)
        },
        isDark,
    )

    // For the obsidian seed #3B82F6 the luminance is about 0.24, below 0.55, so onPrimary becomes
    // white; a bright yellow seed would exceed the threshold and get the dark ink.
    val primary = Color(palette.primary)
    // Dark text on bright primaries, white text otherwise
    val onPrimary = if (primary.luminance() > 0.55f) Color(0xFF0B1220) else Color(0xFFFFFFFF)

    // Both branches map palette roles to the same slots and differ only in the fixed tertiary,
    // error and onSecondary colors, the outlineVariant alpha (0.55 dark, 0.6 light), and
    // surfaceContainerLowest, which is the canvas in dark but pure white in light.
    return if (isDark) {
        darkColorScheme(
            primary = primary,
            onPrimary = onPrimary,
            primaryContainer = Color(palette.accentSoft),
            onPrimaryContainer = Color(palette.accentInk),
            secondary = Color(palette.accentInk),
            onSecondary = Color(0xFF0E1726),
            secondaryContainer = Color(palette.surfaceSubtle),
            onSecondaryContainer = Color(palette.ink),
            tertiary = Color(0xFF5EEAD4),
            background = Color(palette.canvas),
            onBackground = Color(palette.ink),
            surface = Color(palette.surface),
            onSurface = Color(palette.ink),
            surfaceVariant = Color(palette.surfaceSubtle),
            onSurfaceVariant = Color(palette.inkMuted),
            error = Color(0xFFF87171),
            onError = Color(0xFF3F0D0D),
            errorContainer = Color(0xFF5C1919),
            onErrorContainer = Color(0xFFFEE2E2),
            outline = Color(palette.border),
            outlineVariant = Color(palette.border).copy(alpha = 0.55f),
            surfaceContainer = Color(palette.surface),
            surfaceContainerHigh = Color(palette.surfaceSubtle),
            surfaceContainerHighest = Color(palette.accentSoft),
            surfaceContainerLow = Color(palette.surfaceLog),
            surfaceContainerLowest = Color(palette.canvas),
        )
    } else {
        lightColorScheme(
            primary = primary,
            onPrimary = onPrimary,
            primaryContainer = Color(palette.accentSoft),
            onPrimaryContainer = Color(palette.accentInk),
            secondary = Color(palette.accentInk),
            onSecondary = Color(0xFFFFFFFF),
            secondaryContainer = Color(palette.surfaceSubtle),
            onSecondaryContainer = Color(palette.ink),
            tertiary = Color(0xFF0F766E),
            background = Color(palette.canvas),
            onBackground = Color(palette.ink),
            surface = Color(palette.surface),
            onSurface = Color(palette.ink),
            surfaceVariant = Color(palette.surfaceSubtle),
            onSurfaceVariant = Color(palette.inkMuted),
            error = Color(0xFFDC2626),
            onError = Color(0xFFFFFFFF),
            errorContainer = Color(0xFFFEE2E2),
            onErrorContainer = Color(0xFF7F1D1D),
            outline = Color(palette.border),
            outlineVariant = Color(palette.border).copy(alpha = 0.6f),
            surfaceContainer = Color(palette.surface),
            surfaceContainerHigh = Color(palette.surfaceSubtle),
            surfaceContainerHighest = Color(palette.accentSoft),
            surfaceContainerLow = Color(palette.surfaceLog),
            surfaceContainerLowest = Color(0xFFFFFFFF),
        )
    }
}

@Composable
fun WelteVioTheme(
    themeId: String,
    customHex: String,
    brightnessMode: ThemeBrightnessMode,
    content: @Composable () -> Unit,
) {
    val isSystemDark = isSystemInDarkTheme()
    // Explicit LIGHT or DARK overrides both the system setting and the obsidian rule, so obsidian
    // in LIGHT mode yields a light scheme seeded from its fixed blue.
    val isDark = when (brightnessMode) {
        // The obsidian theme is always dark when following the system
        ThemeBrightnessMode.SYSTEM -> isSystemDark || themeId == "obsidian"
        ThemeBrightnessMode.LIGHT -> false
        ThemeBrightnessMode.DARK -> true
    }
    // Recomputed on every recomposition of this function, since the result is not remembered.
    val colorScheme = buildWelteVioColorScheme(themeId, customHex, isDark)
    val view = LocalView.current
    // Skipped when the view is in edit mode, as in layout previews, so bar styling runs only on a
    // real view.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar icon style follows changes
        // to isDark.
        SideEffect {
            // If the view's context is not an Activity, no window is found and the system bars are
            // left as they are.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                val controller = WindowCompat.getInsetsController(window, view)
                // A light appearance draws dark bar icons, so a dark theme sets this false to get
                // light icons on the dark background.
                controller.isAppearanceLightStatusBars = !isDark
                controller.isAppearanceLightNavigationBars = !isDark
            }
        }
    }
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = WelteVioShapes,
        typography = WelteVioTypography,
        content = content,
    )
}
