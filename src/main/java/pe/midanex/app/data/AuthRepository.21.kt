package pe.midanex.app.data

/**
 * Every chat call runs inside withFreshAccess, which hands the access value to the api call as its
 * first argument, so callers never pass or store it themselves.
 */
class AuthRepository(private val api: AuthApi) {
    // ── Chat ─────────────────────────────────────────────────────────────
    suspend fun chatRegisterDevice(token: String) =
        withFreshAccess { access -> api.chatRegisterDevice(access, token) }

    suspend fun chatUnregisterDevice(token: String) =
        withFreshAccess { access -> api.chatUnregisterDevice(access, token) }

    suspend fun chatUsers(query: String): List<ChatUserDto> =
        withFreshAccess { access -> api.chatUsers(access, query) }

    suspend fun chatContacts(): List<ChatContactDto> =
        withFreshAccess { access -> api.chatContacts(access) }

    suspend fun chatRequests(): ChatRequestsDto =
        withFreshAccess { access -> api.chatRequests(access) }

    /**
     * Returns only the incoming field of the count response, not the response object itself.
     */
    suspend fun chatRequestCount(): Int =
        withFreshAccess { access -> api.chatRequestCount(access).incoming }

    suspend fun chatSendRequest(targetUserId: String): ChatRequestDto =
        withFreshAccess { access -> api.chatSendRequest(access, targetUserId) }

    /**
     * Accepting returns a ChatContactDto rather than the request.
     */
    suspend fun chatAcceptRequest(requestId: String): ChatContactDto =
        withFreshAccess { access -> api.chatAcceptRequest(access, requestId) }

    suspend fun chatRejectRequest(requestId: String) =
        withFreshAccess { access -> api.chatRejectRequest(access, requestId) }

    suspend fun chatCancelRequest(requestId: String) =
        withFreshAccess { access -> api.chatCancelRequest(access, requestId) }

    suspend fun chatBlock(userId: String) =
        withFreshAccess { access -> api.chatBlock(access, userId) }
}
