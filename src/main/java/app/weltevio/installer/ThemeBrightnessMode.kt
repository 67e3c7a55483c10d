/*
 * Maps stored preference strings to theme choices, each with a Chinese label.
 */
package app.weltevio.installer

/** 用户对明暗主题的选择：跟随系统、强制浅色、强制深色。 */
enum class ThemeBrightnessMode(val prefValue: String, val labelZh: String) {
    SYSTEM("system", "跟随系统"),
    LIGHT("light", "浅色模式"),
    DARK("dark", "深色模式"),
    ;

    companion object {
        /**
         * Compares prefValue case-insensitively; null or unknown input, such as "Dark " with a
         * trailing space, falls back to SYSTEM.
         */
        fun fromPref(value: String?): ThemeBrightnessMode =
            entries.firstOrNull { it.prefValue.equals(value, ignoreCase = true) } ?: SYSTEM
    }
}
