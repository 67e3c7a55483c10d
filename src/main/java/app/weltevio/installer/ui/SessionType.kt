package app.weltevio.installer.ui

/**
 * The kind of account an assistant login link binds: the platform's own, or a LuckyFish one.
 */
enum class SessionType(val label: String) {
    Xingcn("星枢"),
    LuckyFish("LuckyFish"),
}
