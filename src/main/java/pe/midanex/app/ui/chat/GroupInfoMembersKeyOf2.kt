/*
 * Maps a list index to the key computed for that item.
 */
package pe.midanex.app.ui.chat

private class GroupInfoMembersKeyOf2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
