package pe.midanex.app.data

/**
 * Every method passes the access value handed in by withFreshAccess straight to the matching api
 * call.
 */
class AuthRepository(
    private val api: AuthApi,
) {

    suspend fun callHistory(limit: Int): List<CallDto> =
        withFreshAccess { access -> api.callHistory(access, limit) }

    // --- llamadas (1:1) ---

    suspend fun callStart(conversationId: String, kind: String): CallCredentialsDto =
        withFreshAccess { access -> api.callStart(access, conversationId, kind) }

    suspend fun callGet(callId: String): CallDto =
        withFreshAccess { access -> api.callGet(access, callId) }

    suspend fun callAccept(callId: String): CallCredentialsDto =
        withFreshAccess { access -> api.callAccept(access, callId) }

    suspend fun callReject(callId: String): CallDto =
        withFreshAccess { access -> api.callReject(access, callId) }

    suspend fun callEnd(callId: String): CallDto =
        withFreshAccess { access -> api.callEnd(access, callId) }

    // --- llamadas grupales ---

    suspend fun groupCallStart(conversationId: String, kind: String): GroupCallJoinDto =
        withFreshAccess { access -> api.groupCallStart(access, conversationId, kind) }

    suspend fun groupCallJoin(callId: String): GroupCallJoinDto =
        withFreshAccess { access -> api.groupCallJoin(access, callId) }

    suspend fun groupCallActive(conversationId: String): GroupCallJoinDto =
        withFreshAccess { access -> api.groupCallActive(access, conversationId) }

    // --- enlace guardian (tutela) ---

    suspend fun guardianInvite(contact: String): GuardianInviteDto =
        withFreshAccess { access -> api.guardianInvite(access, contact) }

    /**
     * Both arguments are optional and forwarded as given, even when both are null; this class does
     * not choose between them.
     */
    suspend fun guardianAccept(code: String? = null, linkId: String? = null): GuardianAcceptDto =
        withFreshAccess { access -> api.guardianAccept(access, code, linkId) }

    /**
     * The block body drops whatever the api call returns, so callers only learn whether it threw.
     */
    suspend fun guardianRevoke(minorId: String? = null) {
        withFreshAccess { access -> api.guardianRevoke(access, minorId) }
    }
}
