package app.weltevio.installer;

/**
 * 支持的游戏渠道（包名、名称、平台）。
 */
final class GamePackageCatalog {
    private GamePackageCatalog() {}

    // Placeholder package names standing in for the game's real channel packages.
    static final String[][] CHANNELS = {
        {"com.example.astralgame", "官服", "官方"},
        {"com.example.astralgame.bilibili", "B服", "哔哩哔哩"},
        {"com.example.astralgame.taptap", "TapTap", "TapTap"},
    };

    static String requireValidPackageName(String packageName) {
        return channel(packageName)[0];
    }

    /** The {packageName, label, platform} row of a known channel. */
    static String[] channel(String packageName) {
        for (String[] channel : CHANNELS) {
            if (channel[0].equals(packageName)) return channel;
        }
        throw new IllegalArgumentException("游戏包名无效");
    }
}
