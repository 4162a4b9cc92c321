package pe.midanex.app.ui.chat

import pe.midanex.app.data.ChatMessageDto

private class ChatMessageCreatedAtComparator : Comparator<ChatMessageDto> {
    /**
     * Orders oldest first; compareValues puts a null before any value.
     */
    override fun compare(a: ChatMessageDto, b: ChatMessageDto): Int = compareValues(a.createdAt, b.createdAt)
}
