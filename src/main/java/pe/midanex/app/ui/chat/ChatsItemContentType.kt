/*
 * Turns a per-item content type function into an index-based lookup over items.
 */
package pe.midanex.app.ui.chat

private fun <T> itemContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? = { index ->
    contentType(items[index])
}
