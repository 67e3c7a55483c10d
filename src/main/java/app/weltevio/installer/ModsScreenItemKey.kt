/*
 * Turns a per-item key function into a key lookup by index.
 */
package app.weltevio.installer

private class ModsScreenItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
