/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package pe.midanex.app.ui.chat

private fun <T> itemKey(key: (T) -> Any, items: List<T>): (Int) -> Any = { index ->
    key(items[index])
}
