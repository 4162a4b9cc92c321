/*
 * Maps a list index to the key of the item there.
 */
package pe.midanex.app.ui.chat

internal fun SearchItemKeyAt(key: (Any?) -> Any?, items: List<Any?>): (index: Int) -> Any? = { index ->
    key.invoke(items.get(index)) }
