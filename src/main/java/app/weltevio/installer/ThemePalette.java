/*
 * Builds the color sets the installer UI reads: six fixed presets looked up by id, or one set
 * derived from a user hex color. resolve is the entry point: the id "custom" goes to
 * fromCustomHex, and any other id goes to byId, which falls back to the first preset.
 * fromCustomHex normalizes and parses the hex and converts it to HSV. It derives header and
 * primary colors from the hue and clamped saturation and brightness, then blends surfaces and
 * borders toward white or a dark base with mix. Palettes are immutable once constructed.
 */
package app.weltevio.installer;

import java.util.Locale;

/**
 * 主题调色板：固定预设 + 用户自定义原主色（由深浅背景派生其余颜色）。
 */
final class ThemePalette {
    /**
     * Equals the id of PRESETS[0], which is also what byId returns for an unknown or null id.
     */
    static final String DEFAULT_THEME_ID = "azure";
    /** 与预设 azure 的 primary 一致。 */
    static final String DEFAULT_CUSTOM_HEX = "#1370F3";

    /**
     * Key that byId matches case-insensitively; derived palettes always carry "custom", which no
     * preset uses.
     */
    final String id;
    final String nameZh;
    /**
     * True for the obsidian preset and for palettes built by fromCustomHex with systemDark set.
     */
    final boolean isDark;

    /**
     * Every color field is a packed ARGB int with alpha 0xFF, as the presets list them and as
     * hsvToRgb and mix produce them.
     */
    final int headerStart;
    final int headerEnd;
    final int canvas;
    final int surface;
    final int surfaceSubtle;
    final int surfaceLog;
    final int border;
    final int ink;
    final int inkMuted;
    final int inkSubtle;
    final int primary;
    final int accentSoft;
    final int accentBorder;
    final int accentInk;
    final int okSoft;
    final int okBorder;
    final int okInk;
    final int navBg;
    final int navBorder;

    /**
     * Arguments are positional, and every PRESETS entry and both fromCustomHex returns list them
     * in field order, so adding or reordering a field means updating each call.
     */
    private ThemePalette(
            String id,
            String nameZh,
            boolean isDark,
            int headerStart,
            int headerEnd,
            int canvas,
            int surface,
            int surfaceSubtle,
            int surfaceLog,
            int border,
            int ink,
            int inkMuted,
            int inkSubtle,
            int primary,
            int accentSoft,
            int accentBorder,
            int accentInk,
            int okSoft,
            int okBorder,
            int okInk,
            int navBg,
            int navBorder) {
        this.id = id;
        this.nameZh = nameZh;
        this.isDark = isDark;
        this.headerStart = headerStart;
        this.headerEnd = headerEnd;
        this.canvas = canvas;
        this.surface = surface;
        this.surfaceSubtle = surfaceSubtle;
        this.surfaceLog = surfaceLog;
        this.border = border;
        this.ink = ink;
        this.inkMuted = inkMuted;
        this.inkSubtle = inkSubtle;
        this.primary = primary;
        this.accentSoft = accentSoft;
        this.accentBorder = accentBorder;
        this.accentInk = accentInk;
        this.okSoft = okSoft;
        this.okBorder = okBorder;
        this.okInk = okInk;
        this.navBg = navBg;
        this.navBorder = navBorder;
    }

    /**
     * Order matters: index 0 is the fallback for byId, and the dark entry is last.
     */
    static final ThemePalette[] PRESETS = new ThemePalette[] {
        new ThemePalette(
            "azure",
            "星海蓝",
            false,
            0xFF1269E6,
            0xFF2B83F6,
            0xFFF3F7FE,
            0xFFFFFFFF,
            0xFFF0F6FF,
            0xFFF8FAFC,
            0xFFD9E6FA,
            0xFF0F172A,
            0xFF475569,
            0xFF64748B,
            0xFF1370F3,
            0xFFEBF3FF,
            0xFFC5DCFD,
            0xFF1D67DF,
            0xFFECFDF5,
            0xFFA7F3D0,
            0xFF15803D,
            0xFFFFFFFF,
            0xFFD9E6FA
        ),
        new ThemePalette(
            "rose",
            "星樱粉",
            false,
            0xFFC7366B,
            0xFFEC6398,
            0xFFFFF5F8,
            0xFFFFFFFF,
            0xFFFFF0F5,
            0xFFFFF8FA,
            0xFFFAD8E4,
            0xFF1F1220,
            0xFF634857,
            0xFF836576,
            0xFFD9467A,
            0xFFFFEEF4,
            0xFFF7BED3,
            0xFFC03165,
            0xFFECFDF5,
            0xFFA7F3D0,
            0xFF15803D,
            0xFFFFFFFF,
            0xFFFAD8E4
        ),
        new ThemePalette(
            "amber",
            "星辉金",
            false,
            0xFFB45A0A,
            0xFFE68D28,
            0xFFFFF8EE,
            0xFFFFFFFF,
            0xFFFFF3E0,
            0xFFFFFAF2,
            0xFFF6DEC0,
            0xFF23180B,
            0xFF6A553E,
            0xFF88725A,
            0xFFC96A12,
            0xFFFFF4E6,
            0xFFF4D0A4,
            0xFFB0580B,
            0xFFECFDF5,
            0xFFA7F3D0,
            0xFF15803D,
            0xFFFFFFFF,
            0xFFF6DEC0
        ),
        new ThemePalette(
            "mint",
            "晴空青",
            false,
            0xFF0B7868,
            0xFF22A894,
            0xFFF1FCF9,
            0xFFFFFFFF,
            0xFFE8FAF5,
            0xFFF6FDFB,
            0xFFC7EDE4,
            0xFF0E201D,
            0xFF42625D,
            0xFF62817B,
            0xFF0F8C7A,
            0xFFE7F9F5,
            0xFFB0E5DA,
            0xFF0B7566,
            0xFFECFDF5,
            0xFFA7F3D0,
            0xFF15803D,
            0xFFFFFFFF,
            0xFFC7EDE4
        ),
        new ThemePalette(
            "violet",
            "星夜紫",
            false,
            0xFF4E3DC4,
            0xFF7A6AE8,
            0xFFF5F4FF,
            0xFFFFFFFF,
            0xFFEFEDFF,
            0xFFF8F7FF,
            0xFFD9D5FB,
            0xFF16132E,
            0xFF4E4970,
            0xFF6C6791,
            0xFF5C4AD8,
            0xFFEEECFF,
            0xFFC8C1FA,
            0xFF4C3BC4,
            0xFFECFDF5,
            0xFFA7F3D0,
            0xFF15803D,
            0xFFFFFFFF,
            0xFFD9D5FB
        ),
        new ThemePalette(
            "obsidian",
            "玄素黑",
            true,
            0xFF1E293B,
            0xFF334155,
            0xFF0F172A,
            0xFF172233,
            0xFF1E2B3E,
            0xFF131C2B,
            0xFF2D3B4E,
            0xFFF1F5F9,
            0xFFCBD5E1,
            0xFF94A3B8,
            0xFF4B6382,
            0xFF233247,
            0xFF3B4F6B,
            0xFF93C5FD,
            0xFF0F2E22,
            0xFF1E5740,
            0xFF6EE7B7,
            0xFF131D2D,
            0xFF2A394D
        )
    };

    /**
     * Scans the presets for an id equal to the trimmed input, ignoring case, so " AZURE " finds
     * azure; null, blank, "custom" or any unknown id returns PRESETS[0] rather than null.
     */
    static ThemePalette byId(String themeId) {
        if (themeId != null) {
            for (ThemePalette palette : PRESETS) {
                if (palette.id.equalsIgnoreCase(themeId.trim())) {
                    return palette;
                }
            }
        }
        return PRESETS[0];
    }

    static ThemePalette resolve(String themeId, String customHex, boolean systemDark) {
        String normalized = themeId == null ? "" : themeId.trim();
        // Trimmed and case-insensitive, so " Custom " also selects the derived palette; customHex
        // is ignored for every other id.
        if ("custom".equalsIgnoreCase(normalized)) {
            return fromCustomHex(customHex, systemDark);
        }
        return byId(themeId);
    }

    /**
     * Returns "#RRGGBB" in upper case or the default, never null; for example " 1370f3 " and
     * "#1370F3" both become "#1370F3".
     */
    static String normalizeHex(String hex) {
        if (hex == null) {
            return DEFAULT_CUSTOM_HEX;
        }
        String trimmed = hex.trim();
        if (trimmed.startsWith("#")) {
            trimmed = trimmed.substring(1);
        }
        // Exactly six hex digits are accepted; three-digit, eight-digit alpha or empty input falls
        // back to the default.
        if (!trimmed.matches("[0-9a-fA-F]{6}")) {
            return DEFAULT_CUSTOM_HEX;
        }
        return "#" + trimmed.toUpperCase(Locale.ROOT);
    }

    static int parseHexColor(String hex) {
        // normalizeHex guarantees six valid digits, so parseInt cannot throw; "#1370F3" yields
        // 0xFF1370F3 with full alpha forced on.
        return 0xFF000000 | Integer.parseInt(normalizeHex(hex).substring(1), 16);
    }

    static String formatHex(int color) {
        // Drops the alpha byte, so 0xFF1370F3 formats as "#1370F3".
        return String.format(Locale.ROOT, "#%06X", 0xFFFFFF & color);
    }

    /** @return {h[0,360), s[0,1], v[0,1]} */
    static float[] rgbToHsv(int rgb) {
        // The masks ignore the alpha byte; each channel is scaled to [0,1].
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float h = 0f;
        // Grays have zero delta and keep hue 0, which later tints a gray seed toward red.
        if (delta > 1.0e-6f) {
            if (max == r) {
                // For magenta 0xFFFF00FF, r is checked first and equals max, giving 60 * (-1 % 6)
                // = -60, which the step below wraps to 300.
                h = 60f * (((g - b) / delta) % 6f);
            } else if (max == g) {
                h = 60f * (((b - r) / delta) + 2f);
            } else {
                h = 60f * (((r - g) / delta) + 4f);
            }
            if (h < 0f) {
                h += 360f;
            }
        }
        // Guards division by zero for black, which gets saturation 0.
        float s = max <= 1.0e-6f ? 0f : delta / max;
        return new float[] {h, s, max};
    }

    /**
     * Inverse of rgbToHsv; out-of-range input is normalized or clamped, not rejected.
     */
    static int hsvToRgb(float h, float s, float v) {
        // Wraps negative or large hues into [0,360), so -60 becomes 300 and 420 becomes 60.
        h = ((h % 360f) + 360f) % 360f;
        s = Math.max(0f, Math.min(1f, s));
        v = Math.max(0f, Math.min(1f, v));
        float c = v * s;
        // c is chroma, x the second-largest component inside the 60-degree sector, and m the
        // offset that lifts all three channels to brightness v.
        float x = c * (1f - Math.abs((h / 60f) % 2f - 1f));
        float m = v - c;
        float r;
        float g;
        float b;
        // For h=120, s=1, v=1: c=1, x=0, m=0, and the third branch gives pure green 0xFF00FF00.
        if (h < 60f) {
            r = c;
            g = x;
            b = 0f;
        } else if (h < 120f) {
            r = x;
            g = c;
            b = 0f;
        } else if (h < 180f) {
            r = 0f;
            g = c;
            b = x;
        } else if (h < 240f) {
            r = 0f;
            g = x;
            b = c;
        } else if (h < 300f) {
            r = x;
            g = 0f;
            b = c;
        } else {
            r = c;
            g = 0f;
            b = x;
        }
        // Rounded then clamped so float error cannot push a channel outside 0..255.
        int ri = Math.min(255, Math.max(0, Math.round((r + m) * 255f)));
        int gi = Math.min(255, Math.max(0, Math.round((g + m) * 255f)));
        int bi = Math.min(255, Math.max(0, Math.round((b + m) * 255f)));
        return 0xFF000000 | (ri << 16) | (gi << 8) | bi;
    }

    /**
     * Linear blend per channel from a (t=0) to b (t=1) with t clamped; the alpha bytes of the
     * inputs are ignored and the result is opaque. For example mix(white, black, 0.5) rounds 127.5
     * to 128, giving 0xFF808080.
     */
    private static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        float u = 1f - t;
        int r = Math.round(((a >> 16) & 0xFF) * u + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * u + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * u + (b & 0xFF) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /**
     * Same hex and systemDark always give the same palette; the dark branch returns early, and the
     * light branch follows it.
     */
    static ThemePalette fromCustomHex(String hex, boolean systemDark) {
        int seed = parseHexColor(hex);
        float[] hsv = rgbToHsv(seed);
        float hue = hsv[0];
        // A saturation floor of 0.28 keeps derived colors visibly tinted even for a gray or white
        // seed.
        float sat = Math.max(0.28f, hsv[1]);

        // Header brightness is fixed by mode, so the seed's own brightness affects only the light
        // primary; saturation is raised 5% but capped at 1.
        int headerStart = hsvToRgb(hue, Math.min(1f, sat * 1.05f), systemDark ? 0.52f : 0.84f);
        // The second header color shifts the hue by 6 degrees and lowers saturation to 90%, with a
        // floor of 0.24.
        int headerEnd = hsvToRgb((hue + 6f) % 360f, Math.max(0.24f, sat * 0.9f), systemDark ? 0.68f : 0.95f);

        if (systemDark) {
            // Dark primary ignores the seed's brightness and uses a fixed 0.84, with saturation
            // capped at 0.88.
            int primary = hsvToRgb(hue, Math.min(0.88f, sat), 0.84f);
            // Dark surfaces are fixed dark bases tinted 8–14% toward primary; borders and accents
            // use larger shares, up to 58% for accentInk, which starts from white.
            int canvas = mix(0xFF0D1420, primary, 0.08f);
            int surface = mix(0xFF151F2E, primary, 0.10f);
            int surfaceSubtle = mix(0xFF1C293C, primary, 0.14f);
            int surfaceLog = mix(0xFF111A27, primary, 0.08f);
            int border = mix(0xFF2B3A4F, primary, 0.24f);
            int accentSoft = mix(0xFF1A283B, primary, 0.28f);
            int accentBorder = mix(0xFF2F435E, primary, 0.45f);
            int accentInk = mix(0xFFFFFFFF, primary, 0.58f);
            int navBorder = border;

            // Text and ok colors repeat the obsidian preset's constants; navBg reuses surfaceLog.
            return new ThemePalette(
                "custom",
                "自定义深色",
                true,
                headerStart,
                headerEnd,
                canvas,
                surface,
                surfaceSubtle,
                surfaceLog,
                border,
                0xFFF1F5F9,
                0xFFCBD5E1,
                0xFF94A3B8,
                primary,
                accentSoft,
                accentBorder,
                accentInk,
                0xFF0F2E22,
                0xFF1E5740,
                0xFF6EE7B7,
                surfaceLog,
                navBorder
            );
        }

        // Light primary keeps the seed's brightness but clamps it to [0.55, 0.88]; a near-black
        // seed at v=0 becomes 0.55.
        int primary = hsvToRgb(hue, Math.min(0.95f, sat), Math.max(0.55f, Math.min(0.88f, hsv[2])));
        // Light surfaces are white tinted 3–30% toward primary; for example canvas takes 5.5% of
        // primary.
        int canvas = mix(0xFFFFFFFF, primary, 0.055f);
        int surface = 0xFFFFFFFF;
        int surfaceSubtle = mix(0xFFFFFFFF, primary, 0.080f);
        int surfaceLog = mix(0xFFFFFFFF, primary, 0.030f);
        int border = mix(0xFFFFFFFF, primary, 0.22f);
        int navBorder = border;
        int accentSoft = mix(0xFFFFFFFF, primary, 0.10f);
        int accentBorder = mix(0xFFFFFFFF, primary, 0.30f);
        // Unlike the dark branch, accentInk darkens primary by 14% toward black.
        int accentInk = mix(primary, 0xFF000000, 0.14f);
        int ink = 0xFF0F172A;
        int inkMuted = 0xFF475569;
        int inkSubtle = 0xFF64748B;
        int navBg = surface;

        // The ok colors match those of every light preset.
        return new ThemePalette(
            "custom",
            "自定义配色",
            false,
            headerStart,
            headerEnd,
            canvas,
            surface,
            surfaceSubtle,
            surfaceLog,
            border,
            ink,
            inkMuted,
            inkSubtle,
            primary,
            accentSoft,
            accentBorder,
            accentInk,
            0xFFECFDF5,
            0xFFA7F3D0,
            0xFF15803D,
            navBg,
            navBorder
        );
    }
}
