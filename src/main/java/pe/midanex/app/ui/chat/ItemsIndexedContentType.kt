package pe.midanex.app.ui.chat

/**
 * Always returns null once the index passes the list lookup.
 */
private class ItemsIndexedContentType<T : Any>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items share no content type; the lookup still checks the index.
        items[index]
        return null
    }
}
