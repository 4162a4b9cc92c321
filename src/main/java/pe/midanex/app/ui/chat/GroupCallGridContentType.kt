/*
 * Maps a grid index to the content type of items[index].
 */
package pe.midanex.app.ui.chat

class GroupCallGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
