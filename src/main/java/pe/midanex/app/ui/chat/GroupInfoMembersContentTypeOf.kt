/*
 * Maps a list index to the content type computed for that item.
 */
package pe.midanex.app.ui.chat

private class GroupInfoMembersContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
