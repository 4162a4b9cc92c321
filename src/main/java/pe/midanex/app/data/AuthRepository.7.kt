package pe.midanex.app.data

/**
 * Every method hands its API call to withFreshAccess, which supplies the token to the lambda, so
 * callers never pass a token themselves.
 */
class AuthRepository(private val api: AuthApi) {

    suspend fun guardianPolicy(minorId: String, policy: GuardianPolicyDto) =
        withFreshAccess { token -> api.guardianPolicy(token, minorId, policy) }

    suspend fun guardianMe() = withFreshAccess { token -> api.guardianMe(token) }

    /**
     * With no arguments, null for linkId and true for confirmed are passed unchanged to the API.
     */
    suspend fun guardianConfirm(linkId: String? = null, confirmed: Boolean = true) =
        withFreshAccess { token ->
            api.guardianConfirm(token, linkId, confirmed)
        }

    suspend fun guardianNotices() = withFreshAccess { token -> api.guardianNotices(token) }

    // ── sala de llamada de grupo ────────────
    suspend fun groupCallParticipants(callId: String) =
        withFreshAccess { token -> api.groupCallParticipants(token, callId) }

    suspend fun groupCallAdmit(callId: String, userId: String) =
        withFreshAccess { token -> api.groupCallAdmit(token, callId, userId) }

    suspend fun groupCallReject(callId: String, userId: String) =
        withFreshAccess { token -> api.groupCallReject(token, callId, userId) }

    /**
     * The role string is forwarded as given, with no check here.
     */
    suspend fun groupCallRole(callId: String, userId: String, role: String) =
        withFreshAccess { token -> api.groupCallRole(token, callId, userId, role) }

    suspend fun groupCallRaiseHand(callId: String) =
        withFreshAccess { token -> api.groupCallRaiseHand(token, callId) }

    suspend fun groupCallMuteAll(callId: String) =
        withFreshAccess { token -> api.groupCallMuteAll(token, callId) }

    suspend fun groupCallLeave(callId: String) =
        withFreshAccess { token -> api.groupCallLeave(token, callId) }

}
