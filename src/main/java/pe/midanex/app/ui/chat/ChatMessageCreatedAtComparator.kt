/*
 * Orders chat messages by createdAt, earliest first, using the standard library's compareValues.
 */
package pe.midanex.app.ui.chat

import pe.midanex.app.data.ChatMessageDto

class ChatMessageCreatedAtComparator : Comparator<ChatMessageDto> {
    override fun compare(a: ChatMessageDto, b: ChatMessageDto): Int =
        compareValues(a.createdAt, b.createdAt)
}
