package pe.midanex.app.data

import java.util.UUID

// Chat operations: sending video, documents and structured messages, and the read, typing, pin,
// mute and alias updates. Each runs through withFreshAccess, which passes the access token to the block.
class AuthRepository(
    private val api: AuthApi,
) {

    suspend fun chatSendVideo(
        conversationId: String,
        bytes: ByteArray,
        width: Int,
        height: Int,
        durationMs: Int,
        mimeType: String,
        clientMsgId: String,
        onProgress: (Int) -> Unit,
    ): ChatMessageDto = withFreshAccess { t ->
        val u = api.requestUploadUrl(t, mimeType, bytes.size.toLong(), "chat")
        // The bytes are put to the returned upload URL rather than sent through the chat call. The
        // size declared when requesting that URL is bytes.size.
        api.putBytes(u.uploadUrl, bytes, mimeType, onProgress)
        api.confirmUpload(t, u.key)
        // The message refers to u.key, so it is sent only after the put and the confirm have both
        // returned.
        api.chatSendMessage(
            t, conversationId, clientMsgId, "Video", "video", u.key, width, height, durationMs
        )
    }

    /**
     * Callers that omit clientMsgId get a fresh random one on every call.
     */
    suspend fun chatSendDocument(
        conversationId: String,
        bytes: ByteArray,
        mimeType: String,
        name: String,
        clientMsgId: String = UUID.randomUUID().toString(),
        onProgress: ((Int) -> Unit)? = null,
    ): ChatMessageDto = withFreshAccess { t ->
        api.chatSendDocument(t, conversationId, bytes, mimeType, name, clientMsgId, onProgress)
    }

    /**
     * Each call draws a new clientMsgId, so calling again after a failure sends under a different
     * id.
     */
    suspend fun chatSendStructured(conversationId: String, body: String, kind: String): ChatMessageDto =
        withFreshAccess { t ->
            api.chatSendMessage(t, conversationId, UUID.randomUUID().toString(), body, kind)
        }

    suspend fun chatMarkRead(conversationId: String) { withFreshAccess { t -> api.chatMarkRead(t, conversationId) } }
    suspend fun chatTyping(conversationId: String) { withFreshAccess { t -> api.chatTyping(t, conversationId) } }
    suspend fun chatSetPinned(conversationId: String, pinned: Boolean) {
        withFreshAccess { t -> api.chatSetPinned(t, conversationId, pinned) }
    }
    suspend fun chatSetMuted(conversationId: String, muted: Boolean) {
        withFreshAccess { t -> api.chatSetMuted(t, conversationId, muted) }
    }
    suspend fun chatUpdateAlias(contactId: String, alias: String?): ChatContactDto =
        withFreshAccess { t -> api.chatUpdateAlias(t, contactId, alias) }

}
