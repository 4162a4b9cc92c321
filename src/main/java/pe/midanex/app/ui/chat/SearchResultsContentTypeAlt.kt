/*
 * Adapts a content-type function to list indexes over a fixed list of search hits.
 */
package pe.midanex.app.ui.chat

import pe.midanex.app.data.ChatSearchHitDto

internal class SearchResultsContentTypeAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatSearchHitDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
