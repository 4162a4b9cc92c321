/*
 * Turns an index into a key built from it and its item.
 */
package pe.midanex.app.ui.chat

private class ItemsIndexedKey<T : Any>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
