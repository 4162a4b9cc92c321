/*
 * Makes an index-based key lookup from a per-item key function.
 */
package pe.midanex.app.ui.chat

internal fun UserItemKeyAt(key: (Any?) -> Any?, items: List<Any?>): (index: Int) -> Any? = { index -> key.invoke(items.get(index)) }
