package pe.midanex.app.data

/**
 * Each chat method hands the token given by withFreshAccess straight to the matching api call and
 * adds nothing else.
 */
class AuthRepository(private val api: AuthApi) {

    private companion object

    suspend fun chatJoinRequests(conversationId: String): List<GroupJoinRequestDto> =
        withFreshAccess { token -> api.chatJoinRequests(token, conversationId) }

    suspend fun chatRespondJoinRequest(conversationId: String, requestId: String, action: String): ChatConversationDto =
        withFreshAccess { token -> api.chatRespondJoinRequest(token, conversationId, requestId, action) }

    suspend fun chatMessages(conversationId: String): List<ChatMessageDto> =
        withFreshAccess { token -> api.chatMessages(token, conversationId) }

    suspend fun chatEditMessage(messageId: String, body: String): ChatMessageDto =
        withFreshAccess { token -> api.chatEditMessage(token, messageId, body) }

    suspend fun chatReact(messageId: String, emoji: String): List<ChatReactionDto> =
        withFreshAccess { token -> api.chatReact(token, messageId, emoji) }

    /**
     * No return type is declared, so it follows whatever the api call returns.
     */
    suspend fun chatSetArchived(conversationId: String, archived: Boolean) =
        withFreshAccess { token -> api.chatSetArchived(token, conversationId, archived) }

    suspend fun chatClearHistory(conversationId: String) =
        withFreshAccess { token -> api.chatClearHistory(token, conversationId) }

    suspend fun chatDeleteConversation(conversationId: String) =
        withFreshAccess { token -> api.chatDeleteConversation(token, conversationId) }

    /**
     * Null from the api passes through unchanged to the caller.
     */
    suspend fun chatPresence(userId: String): ChatPresenceDto? =
        withFreshAccess { token -> api.chatPresence(token, userId) }

    /**
     * Only call here made without a token or withFreshAccess; the AuthException it declares is
     * left to the caller.
     */
    @Throws(AuthException::class)
    suspend fun callConfig(): CallConfigDto = api.callConfig()

    // A failed lookup counts as "no active call".
    suspend fun callActive(): CallActiveDto? = withFreshAccess { token ->
        runCatching { api.callActive(token) }.getOrNull()
    }

}
