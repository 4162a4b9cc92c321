/*
 * Turns a grid index into a key by applying the key function to that item.
 */
package pe.midanex.app.ui.chat

class GroupCallGridItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
