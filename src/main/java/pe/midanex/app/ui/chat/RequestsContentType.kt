/*
 * Adapts a per-request content-type function to list indexes, so an out-of-range index makes the
 * lookup throw.
 */
package pe.midanex.app.ui.chat

import pe.midanex.app.data.ChatRequestDto

internal class RequestsContentType(
    private val contentType: (ChatRequestDto) -> Any?,
    private val items: List<ChatRequestDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
