/*
 * Fixed navigation tabs, each carrying its Chinese display label, in declaration order.
 */
package app.weltevio.installer

enum class NavTab(val label: String) {
    LAUNCH("启动"),
    MODS("模组"),
    WORKSHOP("工坊"),
    CUSTOMIZE("自定义"),
    SETTINGS("设置"),
}
