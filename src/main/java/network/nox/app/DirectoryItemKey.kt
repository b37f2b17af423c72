/*
 * Maps a list index to the key computed for the item there; out-of-range indexes throw.
 */
package network.nox.app

internal class DirectoryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
