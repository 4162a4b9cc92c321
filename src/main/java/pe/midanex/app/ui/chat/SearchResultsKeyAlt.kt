/*
 * Adapts a key function to list indexes over a fixed list of search hits.
 */
package pe.midanex.app.ui.chat

import pe.midanex.app.data.ChatSearchHitDto

internal class SearchResultsKeyAlt(
    private val key: (Any?) -> Any?,
    private val items: List<ChatSearchHitDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
