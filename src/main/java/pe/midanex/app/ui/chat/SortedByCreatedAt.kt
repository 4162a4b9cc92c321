package pe.midanex.app.ui.chat

import pe.midanex.app.data.ChatMessageDto

// Orders messages by creation time.
fun List<ChatMessageDto>.sortedByCreatedAt(): List<ChatMessageDto> {
  // The sort is stable, so messages with equal createdAt keep their input order.
  return this.sortedBy({ it.createdAt })
}
