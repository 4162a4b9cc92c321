/*
 * Adapts a content-type function to list indexes over a fixed list of conversations.
 */
package pe.midanex.app.ui.chat

import pe.midanex.app.data.ChatConversationDto

internal class SearchResultsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatConversationDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
