package pe.midanex.app.ui.chat

import pe.midanex.app.data.ChatMessageDto

// Orders chat messages by creation time.
internal fun compareValues(a: ChatMessageDto, b: ChatMessageDto): Int {
    val ta = a.createdAt
    val tb = b.createdAt
    // Uses the library compareValues, where a null value sorts first.
    return kotlin.comparisons.compareValues(ta, tb)
}
