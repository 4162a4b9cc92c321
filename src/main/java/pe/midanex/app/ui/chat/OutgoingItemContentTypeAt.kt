/*
 * Adapts a per-item content-type function to lookup by list index.
 */
package pe.midanex.app.ui.chat

internal fun OutgoingItemContentTypeAt(contentType: (Any?) -> Any?, items: List<Any?>): (index: Int) -> Any? = { index -> contentType.invoke(items.get(index)) }
