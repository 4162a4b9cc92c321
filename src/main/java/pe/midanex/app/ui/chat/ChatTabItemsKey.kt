package pe.midanex.app.ui.chat

import kotlin.jvm.internal.Lambda

// Maps a lazy list index to the key of the item at that index.
class ChatTabItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * p1 must be a valid index into items, or it throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
