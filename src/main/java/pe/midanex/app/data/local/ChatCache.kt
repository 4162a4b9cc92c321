/*
 * Keeps a local copy of chat conversations and messages, plus a queue of outgoing messages not yet
 * sent, in the shared Room database. It converts between the network DTOs and the stored entity
 * rows. Each public method is a thin suspend wrapper over one ChatDao call, using the private
 * toEntity/toDto pairs. Conversation peers are flattened into peer* columns and rebuilt on read.
 * The outbox works as a queue: enqueue stores a message under its client id, outbox lists entries
 * oldest first, markOutboxError records a failed try, and dequeue removes the entry.
 */
package pe.midanex.app.data.local

import android.content.Context
import pe.midanex.app.data.ChatConversationDto
import pe.midanex.app.data.ChatMessageDto
import pe.midanex.app.data.ChatPeerDto

class ChatCache(context: Context) {
    /**
     * Taken from the process-wide database singleton, so every ChatCache instance works on the
     * same database.
     */
    private val dao = ChatDatabase.get(context).chatDao()

    suspend fun conversations(): List<ChatConversationDto> = dao.conversations().map { it.toDto() }
    /**
     * Replaces the whole list in one transaction, so conversations missing from items are deleted
     * and an empty list empties the table.
     */
    suspend fun saveConversations(items: List<ChatConversationDto>) {
        dao.replaceConversations(items.map { it.toEntity() })
    }

    suspend fun messages(conversationId: String): List<ChatMessageDto> =
        dao.messages(conversationId).map { it.toDto() }

    /**
     * Only rows of this conversationId are cleared and rewritten, and other conversations keep
     * their cached messages.
     */
    suspend fun saveMessages(conversationId: String, items: List<ChatMessageDto>) {
        dao.replaceMessages(conversationId, items.map { it.toEntity() })
    }

    /**
     * Inserted with REPLACE, so a row that clashes on the entity's key is overwritten rather than
     * duplicated.
     */
    suspend fun saveMessage(message: ChatMessageDto) {
        dao.insertMessage(message.toEntity())
    }

    suspend fun removeMessage(messageId: String) {
        dao.deleteMessage(messageId)
    }

    /**
     * Deletes every cached row carrying this client id, whatever its server id is.
     */
    suspend fun removeMessageByClientId(clientMsgId: String) {
        dao.deleteMessageByClientId(clientMsgId)
    }

    suspend fun clearMessages(conversationId: String) {
        dao.clearMessages(conversationId)
    }

    /**
     * Copies only the fields kept in the outbox row. attempts starts at 0 and lastError at null,
     * and enqueuing the same clientMsgId again replaces the entry and resets both.
     */
    suspend fun enqueue(message: ChatMessageDto) {
        dao.enqueue(
            OutboxEntity(
                clientMsgId = message.clientMsgId,
                conversationId = message.conversationId,
                body = message.body,
                replyToId = message.replyToId,
                createdAt = message.createdAt,
            ),
        )
    }

    suspend fun outbox(): List<OutboxEntity> = dao.outbox()
    suspend fun dequeue(clientMsgId: String) = dao.dequeue(clientMsgId)
    suspend fun markOutboxError(clientMsgId: String, error: String) =
        dao.markOutboxError(clientMsgId, error)

    /**
     * The nested peer is flattened into four peer columns, and the toDto below must read back the
     * same columns.
     */
    private fun ChatConversationDto.toEntity() = CachedConversationEntity(
        id = id,
        peerId = peer.id,
        peerName = peer.displayName,
        peerAvatar = peer.avatarUrl,
        peerAlias = peer.alias,
        lastMessage = lastMessage,
        lastMessageAt = lastMessageAt,
        unread = unread,
        pinned = pinned,
        muted = muted,
    )

    private fun CachedConversationEntity.toDto() = ChatConversationDto(
        id = id,
        peer = ChatPeerDto(
            id = peerId,
            displayName = peerName,
            avatarUrl = peerAvatar,
            alias = peerAlias,
        ),
        lastMessage = lastMessage,
        lastMessageAt = lastMessageAt,
        unread = unread,
        pinned = pinned,
        muted = muted,
    )

    /**
     * Copied field for field, so a new DTO field survives a save and load only if it is added to
     * both this mapping and the one below.
     */
    private fun ChatMessageDto.toEntity() = CachedMessageEntity(
        id = id,
        conversationId = conversationId,
        senderId = senderId,
        clientMsgId = clientMsgId,
        body = body,
        kind = kind,
        createdAt = createdAt,
        mediaUrl = mediaUrl,
        mediaWidth = mediaWidth,
        mediaHeight = mediaHeight,
        mediaDurationMs = mediaDurationMs,
        replyToId = replyToId,
        mine = mine,
        read = read,
        pending = pending,
        failed = failed,
    )

    private fun CachedMessageEntity.toDto() = ChatMessageDto(
        id = id,
        conversationId = conversationId,
        senderId = senderId,
        clientMsgId = clientMsgId,
        body = body,
        kind = kind,
        createdAt = createdAt,
        mediaUrl = mediaUrl,
        mediaWidth = mediaWidth,
        mediaHeight = mediaHeight,
        mediaDurationMs = mediaDurationMs,
        replyToId = replyToId,
        mine = mine,
        read = read,
        pending = pending,
        failed = failed,
    )
}
