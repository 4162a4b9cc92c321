/*
 * Turns a per-item key function into one taking a list index.
 */
package pe.midanex.app.ui.chat

internal fun OutgoingItemKeyAt(key: (Any?) -> Any?, items: List<Any?>): (index: Int) -> Any? = { index -> key.invoke(items.get(index)) }
