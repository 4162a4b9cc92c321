package pe.midanex.app.data

// Group chat calls: each runs the matching AuthApi call with a fresh access token.
class AuthRepository(
    private val api: AuthApi,
) {
    suspend fun chatGroup(conversationId: String): ChatConversationDto =
        withFreshAccess { api.chatGroup(it, conversationId) }

    suspend fun chatAddGroupMembers(conversationId: String, userIds: List<String>): ChatConversationDto =
        withFreshAccess { api.chatAddGroupMembers(it, conversationId, userIds) }

    suspend fun chatLeaveGroup(conversationId: String): Unit =
        withFreshAccess { api.chatLeaveGroup(it, conversationId) }

    /**
     * Title and description both default to null and are passed to AuthApi unchanged, so a caller
     * can set only one. What the API does with a null field is decided there.
     */
    suspend fun chatUpdateGroup(
        conversationId: String,
        title: String? = null,
        description: String? = null,
    ): ChatConversationDto = withFreshAccess { api.chatUpdateGroup(it, conversationId, title, description) }

    suspend fun chatRemoveGroupMember(conversationId: String, userId: String): ChatConversationDto =
        withFreshAccess { api.chatRemoveGroupMember(it, conversationId, userId) }

    /**
     * The role is a plain String with no check here, so AuthApi alone decides which values are
     * valid.
     */
    suspend fun chatSetGroupRole(conversationId: String, userId: String, role: String): ChatConversationDto =
        withFreshAccess { api.chatSetGroupRole(it, conversationId, userId, role) }

    suspend fun chatTransferGroup(conversationId: String, userId: String): ChatConversationDto =
        withFreshAccess { api.chatTransferGroup(it, conversationId, userId) }

    suspend fun chatDeleteGroup(conversationId: String): Unit =
        withFreshAccess { api.chatDeleteGroup(it, conversationId) }

    suspend fun chatCreateGroupInvite(conversationId: String): GroupInviteDto =
        withFreshAccess { api.chatCreateGroupInvite(it, conversationId) }

    suspend fun chatRevokeGroupInvite(conversationId: String, inviteId: String): Unit =
        withFreshAccess { api.chatRevokeGroupInvite(it, conversationId, inviteId) }

    /**
     * This call takes only the invite code, with no conversation id.
     */
    suspend fun chatJoinGroup(code: String): JoinGroupResultDto =
        withFreshAccess { api.chatJoinGroup(it, code) }

}
