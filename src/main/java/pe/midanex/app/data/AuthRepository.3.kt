package pe.midanex.app.data

class AuthRepository(
    private val api: AuthApi,
    private val tokenStore: TokenStore,
) {

    // Runs the block with the stored access token; on UNAUTHORIZED it renews the session once and retries.
    private suspend fun <T> withFreshAccess(block: suspend (String) -> T): T {
        // Thrown outside the try, so a missing token fails at once without attempting renewal.
        val first = tokenStore.getAccessToken() ?: throw AuthException("UNAUTHORIZED", "Sesión no válida")
        return try {
            block(first)
        } catch (e: AuthException) {
            if (e.code != "UNAUTHORIZED") throw e
            if (!renewWithRefreshToken()) throw e
            // A retry reruns the whole block, so an upload requests a new slot and sends the bytes
            // again; a second UNAUTHORIZED propagates.
            block(tokenStore.getAccessToken()!!)
        }
    }

    suspend fun uploadAvatar(bytes: ByteArray, mimeType: String = "image/jpeg"): String = withFreshAccess { token ->
        val slot = api.requestUploadUrl(token, mimeType, bytes.size.toLong(), "avatar")
        api.putBytes(slot.uploadUrl, bytes, mimeType)
        val uploaded = api.confirmUpload(token, slot.key)
        val profile = api.updateAvatar(token, slot.key)
        // Prefers the URL the profile reports and falls back to the confirmed upload's URL when it
        // is null.
        val url = profile.avatarUrl ?: uploaded.url
        tokenStore.updateAvatar(url)
        url
    }

    suspend fun uploadBusinessImage(bytes: ByteArray, mimeType: String = "image/jpeg"): String = withFreshAccess { token ->
        val slot = api.requestUploadUrl(token, mimeType, bytes.size.toLong(), "business")
        api.putBytes(slot.uploadUrl, bytes, mimeType)
        api.confirmUpload(token, slot.key)
        // Callers get the storage key, not a URL.
        slot.key
    }

    suspend fun removeAvatar() = withFreshAccess { token ->
        val profile = api.updateAvatar(token, null)
        tokenStore.updateAvatar(profile.avatarUrl)
    }

    suspend fun chatConversations(archived: Boolean = false): List<ChatConversationDto> = withFreshAccess { token ->
        api.chatConversations(token, archived)
    }

    suspend fun chatSearch(query: String, limit: Int = 20): ChatSearchDto = withFreshAccess { token ->
        api.chatSearch(token, query, limit)
    }

    suspend fun chatCreateConversation(peerUserId: String): ChatConversationDto = withFreshAccess { token ->
        api.chatCreateConversation(token, peerUserId)
    }

    suspend fun chatCreateGroup(title: String, memberIds: List<String>, description: String? = null): ChatConversationDto =
        withFreshAccess { token -> api.chatCreateGroup(token, title, memberIds, description) }

}
