package pe.midanex.app.ui.chat

import kotlin.jvm.internal.Lambda

// Maps a lazy list index to the content type of the item at that index.
class ChatTabItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * p1 must be a valid index into items. Items with equal content types can reuse each other's
     * compositions.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
