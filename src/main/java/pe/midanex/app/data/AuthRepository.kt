/*
 * Keeps the signed-in session and routes the app's authenticated server calls through it. Tokens
 * and the cached profile (name, email, phone, verified flag, avatar) live in tokenStore. Sign-in,
 * refresh and password change write a whole session with save, while narrower calls update single
 * fields. Most requests go through withFreshAccess, which passes the stored access token to a
 * block and, on an UNAUTHORIZED AuthException, renews once with the refresh token and reruns the
 * block; a failed renewal clears the store. App access config comes from configStore's fresh
 * cache, then the server, then any cached copy, and is reduced against the app version into
 * AppConfigState.
 */
package pe.midanex.app.data

import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One shared instance, so every caller reads and writes the same tokenStore session. The api
 * parameter has a default of a new AuthApi, used whenever no instance is supplied.
 */
@Singleton
class AuthRepository @Inject constructor(
    internal val api: AuthApi = AuthApi(),
    private val tokenStore: TokenStore,
    private val configStore: AppConfigStore
) {

    /**
     * 600 000 ms is 10 × 60 × 1000, ten minutes; appConfigState passes it to configStore.loadFresh
     * as the maximum age a cached config may have and still be used without asking the server.
     */
    private companion object {
        /** Vigencia de la cache del config (10 min). */
        const val CACHE_TTL_MILLIS = 600_000L
    }

    /** Nombre a mostrar: el guardado al iniciar sesión, o la parte previa al "@" del correo. */
    val userName: String
        get() = tokenStore.name?.takeIf { it.isNotBlank() }
            ?: tokenStore.email?.substringBefore("@").orEmpty()

    /**
     * Restaura la sesión al abrir la app. true si hay sesión válida (access o refresco);
     * false si hay que mostrar el login. Si el access expiró se renueva solo.
     */
    suspend fun restoreSession(): Boolean {
        // With no stored access token there is nothing to check, so the login screen is needed;
        // the refresh token alone is not tried in that case.
        val accessToken = tokenStore.accessToken ?: return false
        return try {
            // A successful profile fetch proves the access token still works, and the fresh
            // profile is then written back so the cached name, phone and avatar follow changes
            // made on the server.
            val user = api.me(accessToken)
            // The current tokens are saved again unchanged, but a missing refresh token is stored
            // as an empty string rather than null. The display name falls back to firstName when
            // displayName is null, the same rule used by every full save.
            tokenStore.save(
                accessToken,
                tokenStore.refreshToken.orEmpty(),
                user.email,
                user.displayName ?: user.firstName,
                user.phoneE164,
                user.phoneVerified,
                user.avatarUrl
            )
            true
        } catch (e: AuthException) {
            // Only the UNAUTHORIZED code leads to renewal, whose Boolean becomes the answer; any
            // other AuthException code keeps the stored session and reports it as valid.
            if (e.code == "UNAUTHORIZED") renewWithRefreshToken() else true
        } catch (e: Exception) {
            true // cualquier otro error: se conserva la sesión guardada
        }
    }

    /**
     * Exchanges the stored refresh token for a new session and saves all of it, returning true.
     * With no refresh token, or when the refresh call throws anything, it clears the store and
     * returns false, so after false the user is signed out locally. Used by restoreSession,
     * acceptCurrentConsent and withFreshAccess.
     */
    private suspend fun renewWithRefreshToken(): Boolean {
        val rt = tokenStore.refreshToken ?: return clearAndFail()
        return try {
            val session = api.refresh(rt)
            // Both tokens are replaced because the refresh response carries its own refresh token;
            // the profile fields from session.user are saved with them.
            tokenStore.save(session.accessToken, session.refreshToken, session.user.email,
                session.user.displayName ?: session.user.firstName,
                session.user.phoneE164, session.user.phoneVerified, session.user.avatarUrl)
            true
        } catch (e: Exception) {
            clearAndFail()
        }
    }

    /**
     * Lets callers write return clearAndFail() to wipe the local session and report failure in one
     * expression.
     */
    private fun clearAndFail(): Boolean {
        tokenStore.clear()
        return false
    }

    /** Revoca la sesión en el servidor y borra la cache local. */
    suspend fun logout() {
        // The server revoke is tried only when a refresh token exists, and runCatching swallows
        // its failure, so the local clear below happens even offline or on a server error.
        tokenStore.refreshToken?.let { runCatching { api.logout(it) } }
        tokenStore.clear()
    }

    /** Estado derivado del config + regulador: accesos habilitados y si hay update obligatorio. */
    data class AppConfigState(
        /** Claves de accesos autorizados para el coordinador. Vacío = solo 'quiz'. */
        val accesses: Set<String> = setOf("quiz"),
        val updateRequired: Boolean = false,
        /** ¿El regulador permite registrar escuelas/campus? (false = solo correo). */
        val schoolsEnabled: Boolean = false
    )

    /**
     * Config de accesos + versión mínima para [appVersion].
     * 1) cache si está fresca (TTL);  2) si no, pide al servidor y guarda;
     * 3) si la red falla usa la última cache (o el defecto si nunca hubo).
     */
    suspend fun appConfigState(
        appVersion: String,
        forceRefresh: Boolean = false
    ): AppConfigState {
        /**
         * Resolution order: a fresh cache entry (skipped when forceRefresh is true), then a server
         * fetch, then any cached entry whatever its age; each step yields null to fall through.
         * Example: with a 15-minute-old cache and no network, loadFresh(600 000) gives null,
         * fetchConfig gives null, and loadAny returns the stale copy.
         */
        val dto = (if (!forceRefresh) configStore.loadFresh(CACHE_TTL_MILLIS)
                  else null)
            ?: fetchConfig()
            ?: configStore.loadAny()
        /**
         * Only when every source is empty does the default apply: accesses setOf("quiz"),
         * updateRequired false, schoolsEnabled false.
         */
        return dto?.toState(appVersion) ?: AppConfigState()
    }

    /**
     * Yields null with no stored access token or on any API failure, which lets appConfigState
     * fall back to the cache. The config is saved only after a successful response, and no token
     * renewal is tried here.
     */
    private suspend fun fetchConfig(): AppConfigDto? {
        val accessToken = tokenStore.accessToken ?: return null
        return runCatching { api.appConfig(accessToken).also { configStore.save(it) } }
            .getOrNull()
    }

    /**
     * A required update overrides the rest: accesses become empty and schoolsEnabled false.
     * Otherwise each entry with enabled = true contributes its id, so a DTO with no enabled
     * entries gives an empty set, not the default quiz set. Example: minAppVersion "2.0" with app
     * "1.9" gives updateRequired true and no accesses.
     */
    private fun AppConfigDto.toState(appVersion: String): AppConfigState {
        val updateRequired = isOlderThan(appVersion, minAppVersion)
        val enabled = if (updateRequired) emptySet()
                      else accesses.filter { it.enabled }.map { it.id }.toSet()
        return AppConfigState(accesses = enabled,
            updateRequired = updateRequired,
            schoolsEnabled = schoolsEnabled && !updateRequired)
    }

    /** Compara versiones "M.m.p" segmento a segmento. true si current < minimum. */
    fun isOlderThan(current: String, minimum: String): Boolean {
        // A segment that is not an integer counts as 0, so "1.2-beta" parses as [1, 0] because
        // "2-beta" fails toIntOrNull.
        fun parts(v: String) = v.split(".").map { it.toIntOrNull() ?: 0 }
        val c = parts(current); val m = parts(minimum)
        // The shorter version is padded with zeros, so "1.2" equals "1.2.0". The first differing
        // segment decides: "1.2" against "1.2.1" compares 0 with 1 at index 2 and returns true;
        // "1.10" against "1.9" returns false because 10 > 9. Equal versions return false.
        for (i in 0 until maxOf(c.size, m.size)) {
            val cv = c.getOrNull(i) ?: 0; val mv = m.getOrNull(i) ?: 0
            if (cv != mv) return cv < mv
        }
        return false
    }

    /** Teléfono a mostrar (E.164), o null. */
    val phone: String?
        get() = tokenStore.phone

    /** true si el teléfono ya está verificado por OTP. */
    val phoneVerified: Boolean
        get() = tokenStore.phoneVerified

    /**
     * Inicia Google Sign-In contra el servidor con el idToken.
     * Devuelve Authenticated si el servidor abre sesión (se guarda en la cache local)
     * o NeedsProfile si falta completar el perfil.
     */
    @Throws(AuthException::class)
    suspend fun googleSignIn(
        idToken: String,
        acceptTerms: Boolean = false,
        birthDate: String? = null,
        firstName: String? = null,
        lastName: String? = null,
        region: String? = null,
        province: String? = null,
        district: String? = null
    ): GoogleSignInOutcome {
        // Optional profile fields and acceptTerms are sent as given, null when absent.
        // ProfileRequired leaves the token store untouched and returns the server profile inside
        // NeedsProfile; only Session writes a session. Exceptions from the API call propagate, as
        // the @Throws declares.
        return when (val r = api.googleSignIn(
            GoogleSignInBody(idToken, acceptTerms = acceptTerms, birthDate = birthDate,
                firstName = firstName, lastName = lastName, region = region,
                province = province, district = district)
        )) {
            is GoogleSignInResult.ProfileRequired -> GoogleSignInOutcome.NeedsProfile(r.profile)
            is GoogleSignInResult.Session -> {
                // Saved as a full session in the same way refresh does, with displayName falling
                // back to firstName.
                val t = r.tokens
                tokenStore.save(t.accessToken, t.refreshToken, t.user.email,
                    t.user.displayName ?: t.user.firstName,
                    t.user.phoneE164, t.user.phoneVerified, t.user.avatarUrl)
                GoogleSignInOutcome.Authenticated
            }
        }
    }

    /** Inicia la verificación de [phoneE164]. Requiere sesión (token). */
    suspend fun startPhoneVerification(phoneE164: String): PhoneStartResult {
        // This method, verifyPhone, updateProfile and changePassword read the token directly
        // rather than through withFreshAccess, so an expired token reaches the caller as the API's
        // error and no renewal is tried.
        val accessToken = tokenStore.accessToken
            ?: throw AuthException("UNAUTHORIZED", "Sesión no válida")
        return api.startPhoneVerification(accessToken, phoneE164)
    }

    /** Verifica el teléfono ya (estando logueado) y actualiza el perfil local. */
    suspend fun verifyPhone(phoneE164: String, code: String): Boolean {
        // The access token is held in role here; with none stored the call fails as UNAUTHORIZED
        // before any request is made.
        val role = tokenStore.accessToken ?: throw AuthException("UNAUTHORIZED", "Sesión no válida")
        val res = api.verifyPhone(role, phoneE164, code)
        // The local phone and its verified flag take the values the server returns, not the
        // arguments, and the method's result is that returned flag.
        tokenStore.updatePhone(res.phoneE164, res.phoneVerified)
        return res.phoneVerified
    }

    /** Perfil actual (api.me). */
    // Ante 401 (access expirado) renueva con el refresh token, guarda la sesión
    // nueva y reintenta en vez de forzar re-login.
    suspend fun loadProfile(): UserDto {
        val access = tokenStore.accessToken ?: throw AuthException("UNAUTHORIZED", "Sesión no válida")
        return try {
            api.me(access)
        } catch (e: AuthException) {
            // Any other error code is rethrown unchanged. Unlike withFreshAccess, a missing
            // refresh token or a failed refresh here throws and does not clear the stored session.
            if (e.code != "UNAUTHORIZED") throw e
            val refresh = tokenStore.refreshToken
                ?: throw AuthException("UNAUTHORIZED", "Sesión no válida")
            // Refresh errors propagate to the caller, and if the second me call fails its error
            // propagates too; there is no further retry.
            val r = api.refresh(refresh)
            tokenStore.save(
                r.accessToken, r.refreshToken, r.user.email,
                r.user.displayName ?: r.user.firstName,
                r.user.phoneE164, r.user.phoneVerified, r.user.avatarUrl,
            )
            // Uses the new access token from the refresh response directly rather than reading it
            // back from the store.
            api.me(r.accessToken)
        }
    }

    suspend fun updateProfile(
        firstName: String, lastName: String,
        region: String, province: String, district: String,
        password: String,
    ): UserDto {
        // No renewal on expiry: a missing token throws UNAUTHORIZED and any API error propagates
        // as is.
        val access = tokenStore.accessToken ?: throw AuthException("UNAUTHORIZED", "Sesión no válida")
        val saved = api.updateProfile(access, firstName, lastName, region, province, district, password)
        // Only the cached display name is updated locally, displayName or else firstName; the
        // other profile fields in the response are not written to tokenStore.
        tokenStore.updateName(saved.displayName ?: saved.firstName)
        return saved
    }

    /** Acepta el consentimiento vigente tras el login. Con recuperación 401: si el
     *  access expiró, renueva con refresh y vuelve a aceptar. Devuelve false si no
     *  logró aceptar. */
    suspend fun acceptCurrentConsent(): Boolean {
        // With no stored token there is no session to accept for, which is reported as false
        // instead of an exception.
        val access = tokenStore.accessToken ?: return false
        return try {
            // The current consent version is fetched without a token and then accepted with the
            // access token; the retry below fetches it again, so the version accepted is always
            // read just before accepting.
            val consent = api.legalConsent()
            api.acceptConsent(access, consent.consentVersion)
            true
        } catch (e: AuthException) {
            // Errors other than UNAUTHORIZED give false. On UNAUTHORIZED the session is renewed
            // once, and a failed renewal has already cleared the store before false is returned.
            if (e.code != "UNAUTHORIZED") return false
            if (!renewWithRefreshToken()) return false
            // Reads the token renewWithRefreshToken just saved; runCatching turns any failure of
            // the second attempt into false.
            val fresh = tokenStore.accessToken ?: return false
            runCatching {
                val consent = api.legalConsent()
                api.acceptConsent(fresh, consent.consentVersion)
            }.isSuccess
        } catch (e: Exception) {
            // Failures that are not an AuthException also give false, so callers get a Boolean
            // instead of an exception for them.
            false
        }
    }

    // Tras cambiar la clave se guardan los tokens nuevos que devuelve el backend.
    suspend fun changePassword(currentPassword: String, newPassword: String) {
        val tk = tokenStore.accessToken
            ?: throw AuthException("UNAUTHORIZED", "Sesión no válida")
        // The response session replaces the stored one in full, including the refresh token and
        // the profile fields, using the same display-name fallback as the other saves.
        val res = api.changePassword(tk, currentPassword, newPassword)
        tokenStore.save(
            res.accessToken, res.refreshToken, res.user.email,
            res.user.displayName ?: res.user.firstName,
            res.user.phoneE164, res.user.phoneVerified, res.user.avatarUrl,
        )
    }

    /**
     * Read call wrapped like the rest: a 401 is retried once after renewal, and the list is
     * returned unchanged.
     */
    suspend fun loadSessions(): List<SessionDto> =
        withFreshAccess { tk -> api.listSessions(tk) }

    /**
     * Block body, so whatever api.revokeSession returns is dropped and the function returns Unit.
     */
    suspend fun revokeSession(sessionId: String) {
        withFreshAccess { tk -> api.revokeSession(tk, sessionId) }
    }

    // Runs the block with the stored access token; on UNAUTHORIZED it renews the session once and retries.
    private suspend fun <T> withFreshAccess(block: suspend (String) -> T): T {
        // With no stored token it throws UNAUTHORIZED at once, without trying the refresh token.
        val first = tokenStore.accessToken ?: throw AuthException("UNAUTHORIZED", "Sesión no válida")
        return try {
            // The block receives the token as its only argument, and its result is returned
            // unchanged.
            block(first)
        } catch (e: AuthException) {
            // Only an AuthException with code UNAUTHORIZED triggers renewal; other codes and every
            // other exception type propagate as they are.
            if (e.code != "UNAUTHORIZED") throw e
            // When renewal fails the original exception is rethrown, and renewWithRefreshToken has
            // already cleared the store, so the next wrapped call fails at once with no token.
            if (!renewWithRefreshToken()) throw e
            // The block reruns from the start with the token renewWithRefreshToken just saved, so
            // a multi-step block such as an upload repeats its earlier steps. There is a single
            // retry: a second UNAUTHORIZED propagates.
            block(tokenStore.accessToken!!)
        }
    }

    /**
     * Four steps with one token: reserve an upload slot of purpose "avatar" with the byte count,
     * PUT the bytes to the slot URL, confirm the key, then call updateAvatar with that key. The
     * profile is pointed at the key only after the upload is confirmed.
     */
    suspend fun uploadAvatar(bytes: ByteArray, mimeType: String = "image/jpeg"): String = withFreshAccess { token ->
        val slot = api.requestUploadUrl(token, mimeType, bytes.size.toLong(), "avatar")
        api.putBytes(slot.uploadUrl, bytes, mimeType)
        val uploaded = api.confirmUpload(token, slot.key)
        val profile = api.updateAvatar(token, slot.key)
        // Prefers the avatar URL from the updated profile and falls back to the URL returned by
        // confirmUpload; the chosen URL is cached in tokenStore and returned.
        val url = profile.avatarUrl ?: uploaded.url
        tokenStore.updateAvatar(url)
        url
    }

    /**
     * Same slot, PUT and confirm sequence under the "business" purpose, but it returns the storage
     * key rather than a URL and changes no local state.
     */
    suspend fun uploadBusinessImage(bytes: ByteArray, mimeType: String = "image/jpeg"): String = withFreshAccess { token ->
        val slot = api.requestUploadUrl(token, mimeType, bytes.size.toLong(), "business")
        api.putBytes(slot.uploadUrl, bytes, mimeType)
        api.confirmUpload(token, slot.key)
        slot.key
    }

    /**
     * updateAvatar is called with a null key, and the local avatar then takes whatever avatarUrl
     * the server returns, which may be null.
     */
    suspend fun removeAvatar() = withFreshAccess { token ->
        val profile = api.updateAvatar(token, null)
        tokenStore.updateAvatar(profile.avatarUrl)
    }

    suspend fun chatConversations(archived: Boolean = false): List<ChatConversationDto> = withFreshAccess { token ->
        api.chatConversations(token, archived)
    }

    /**
     * limit defaults to 20 and is forwarded as given; the query is not trimmed or checked here.
     */
    suspend fun chatSearch(query: String, limit: Int = 20): ChatSearchDto = withFreshAccess { token ->
        api.chatSearch(token, query, limit)
    }

    suspend fun chatCreateConversation(peerUserId: String): ChatConversationDto = withFreshAccess { token ->
        api.chatCreateConversation(token, peerUserId)
    }

    suspend fun chatCreateGroup(title: String, memberIds: List<String>, description: String? = null): ChatConversationDto =
        withFreshAccess { token -> api.chatCreateGroup(token, title, memberIds, description) }

    // Group chat calls: each runs the matching AuthApi call with a fresh access token.
    suspend fun chatGroup(conversationId: String): ChatConversationDto =
        withFreshAccess { api.chatGroup(it, conversationId) }

    suspend fun chatAddGroupMembers(conversationId: String, userIds: List<String>): ChatConversationDto =
        withFreshAccess { api.chatAddGroupMembers(it, conversationId, userIds) }

    suspend fun chatLeaveGroup(conversationId: String): Unit =
        withFreshAccess { api.chatLeaveGroup(it, conversationId) }

    suspend fun chatUpdateGroup(
        conversationId: String,
        title: String? = null,
        description: String? = null,
    ): ChatConversationDto = withFreshAccess { api.chatUpdateGroup(it, conversationId, title, description) }

    suspend fun chatRemoveGroupMember(conversationId: String, userId: String): ChatConversationDto =
        withFreshAccess { api.chatRemoveGroupMember(it, conversationId, userId) }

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

    suspend fun chatJoinGroup(code: String): JoinGroupResultDto =
        withFreshAccess { api.chatJoinGroup(it, code) }


    suspend fun chatJoinRequests(conversationId: String): List<GroupJoinRequestDto> =
        withFreshAccess { token -> api.chatJoinRequests(token, conversationId) }

    /**
     * action is forwarded as a raw string; no allowed values are checked here.
     */
    suspend fun chatRespondJoinRequest(conversationId: String, requestId: String, action: String): ChatConversationDto =
        withFreshAccess { token -> api.chatRespondJoinRequest(token, conversationId, requestId, action) }

    /**
     * First page with no cursor; the overload taking before reads further back with a limit.
     */
    suspend fun chatMessages(conversationId: String): List<ChatMessageDto> =
        withFreshAccess { token -> api.chatMessages(token, conversationId) }

    suspend fun chatEditMessage(messageId: String, body: String): ChatMessageDto =
        withFreshAccess { token -> api.chatEditMessage(token, messageId, body) }

    suspend fun chatReact(messageId: String, emoji: String): List<ChatReactionDto> =
        withFreshAccess { token -> api.chatReact(token, messageId, emoji) }

    suspend fun chatSetArchived(conversationId: String, archived: Boolean) =
        withFreshAccess { token -> api.chatSetArchived(token, conversationId, archived) }

    suspend fun chatClearHistory(conversationId: String) =
        withFreshAccess { token -> api.chatClearHistory(token, conversationId) }

    suspend fun chatDeleteConversation(conversationId: String) =
        withFreshAccess { token -> api.chatDeleteConversation(token, conversationId) }

    suspend fun chatPresence(userId: String): ChatPresenceDto? =
        withFreshAccess { token -> api.chatPresence(token, userId) }

    @Throws(AuthException::class)
    suspend fun callConfig(): CallConfigDto = api.callConfig()

    // A failed lookup counts as "no active call".
    suspend fun callActive(): CallActiveDto? = runCatching {
        // A rethrown UNAUTHORIZED after a failed renewal is also turned into null here, even
        // though that renewal has already cleared the stored session.
        withFreshAccess { token -> api.callActive(token) }
    }.getOrNull()

    suspend fun callHistory(limit: Int): List<CallDto> =
        withFreshAccess { access -> api.callHistory(access, limit) }

    // --- llamadas (1:1) ---

    suspend fun callStart(conversationId: String, kind: String): CallCredentialsDto =
        withFreshAccess { access -> api.callStart(access, conversationId, kind) }

    suspend fun callGet(callId: String): CallDto =
        withFreshAccess { access -> api.callGet(access, callId) }

    /**
     * Accepting returns call credentials just like callStart, while callReject and callEnd return
     * the call record.
     */
    suspend fun callAccept(callId: String): CallCredentialsDto =
        withFreshAccess { access -> api.callAccept(access, callId) }

    suspend fun callReject(callId: String): CallDto =
        withFreshAccess { access -> api.callReject(access, callId) }

    suspend fun callEnd(callId: String): CallDto =
        withFreshAccess { access -> api.callEnd(access, callId) }

    // --- llamadas grupales ---

    suspend fun groupCallStart(conversationId: String, kind: String): GroupCallJoinDto =
        withFreshAccess { access -> api.groupCallStart(access, conversationId, kind) }

    /**
     * Joining a running group call returns the same join payload type as starting one with
     * groupCallStart.
     */
    suspend fun groupCallJoin(callId: String): GroupCallJoinDto =
        withFreshAccess { access -> api.groupCallJoin(access, callId) }

    suspend fun groupCallActive(conversationId: String): GroupCallJoinDto? =
        withFreshAccess { access -> api.groupCallActive(access, conversationId) }

    // --- enlace guardian (tutela) ---

    suspend fun guardianInvite(contact: String): GuardianInviteDto =
        withFreshAccess { access -> api.guardianInvite(access, contact) }

    /**
     * Both identifiers are optional and forwarded as given, null when absent; which one is needed
     * is not checked here.
     */
    suspend fun guardianAccept(code: String? = null, linkId: String? = null): GuardianAcceptDto =
        withFreshAccess { access -> api.guardianAccept(access, code, linkId) }

    /**
     * minorId defaults to null and is forwarded as is; the block body drops the API result.
     */
    suspend fun guardianRevoke(minorId: String? = null) {
        withFreshAccess { access -> api.guardianRevoke(access, minorId) }
    }

    suspend fun guardianPolicy(minorId: String, policy: GuardianPolicyDto) =
        withFreshAccess { token -> api.guardianPolicy(token, minorId, policy) }

    suspend fun guardianMe() = withFreshAccess { token -> api.guardianMe(token) }

    /**
     * confirmed defaults to true, so a call with only a link id confirms it; pass false to send
     * the opposite answer.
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
     * role travels as a plain string with no check here.
     */
    suspend fun groupCallRole(callId: String, userId: String, role: String) =
        withFreshAccess { token -> api.groupCallRole(token, callId, userId, role) }

    suspend fun groupCallRaiseHand(callId: String) =
        withFreshAccess { token -> api.groupCallRaiseHand(token, callId) }

    suspend fun groupCallMuteAll(callId: String) =
        withFreshAccess { token -> api.groupCallMuteAll(token, callId) }

    suspend fun groupCallLeave(callId: String) =
        withFreshAccess { token -> api.groupCallLeave(token, callId) }

    // Wrappers that call the status and group call endpoints of the API, each run
    // with a fresh access token through withFreshAccess:
    //   private suspend fun <T> withFreshAccess(block: suspend (String) -> T): T
    suspend fun statusFeed(): StatusFeedDto = withFreshAccess { api.statusFeed(it) }
    suspend fun statusMine(): List<StatusDto> = withFreshAccess { api.statusMine(it) }
    suspend fun statusUser(userId: String): List<StatusDto> = withFreshAccess { api.statusUser(it, userId) }
    suspend fun statusCreate(
        kind: String,
        body: String,
        backgroundColor: String? = null,
        mediaKey: String? = null,
        mediaWidth: Int? = null,
        mediaHeight: Int? = null,
        mediaDurationMs: Int? = null,
    ): StatusDto = withFreshAccess {
        api.statusCreate(it, kind, body, backgroundColor, mediaKey, mediaWidth, mediaHeight, mediaDurationMs)
    }
    suspend fun statusGet(statusId: String): StatusDto = withFreshAccess { api.statusGet(it, statusId) }
    suspend fun statusCreateImage(bytes: ByteArray, width: Int, height: Int, body: String? = null): StatusDto =
        withFreshAccess { api.statusCreateImage(it, bytes, width, height, body) }
    suspend fun statusCreateVideo(
        bytes: ByteArray, mimeType: String, width: Int, height: Int, durationMs: Int, body: String? = null,
    ): StatusDto = withFreshAccess {
        api.statusCreateVideo(it, bytes, mimeType, width, height, durationMs, body)
    }
    suspend fun statusView(statusId: String): Unit = withFreshAccess { api.statusView(it, statusId) }
    /**
     * action is a free-form string forwarded unchanged, and the block body drops the result.
     */
    suspend fun groupCallModerate(callId: String, userId: String, action: String) {
        withFreshAccess { api.groupCallModerate(it, callId, userId, action) }
    }
    suspend fun groupCallEnd(callId: String) { withFreshAccess { api.groupCallEnd(it, callId) } }

    /*
     * Status, verification and school calls; each runs its API request through withFreshAccess,
     * which hands the block a current access token.
     */
    /** Deletes a status. */
    suspend fun statusDelete(statusId: String) {
        withFreshAccess { api.statusDelete(it, statusId) }
    }

    /** Everyone who viewed the status. */
    suspend fun statusViews(statusId: String): List<StatusViewDto> =
        withFreshAccess { api.statusViews(it, statusId) }

    suspend fun statusComments(statusId: String): List<StatusCommentDto> =
        withFreshAccess { api.statusComments(it, statusId) }

    suspend fun statusComment(statusId: String, body: String): StatusCommentDto =
        withFreshAccess { api.statusComment(it, statusId, body) }

    suspend fun statusReact(statusId: String, emoji: String): StatusDto =
        withFreshAccess { api.statusReact(it, statusId, emoji) }

    /** Reports a status with the given reason. */
    suspend fun statusReport(statusId: String, reason: String) {
        withFreshAccess { api.statusReport(it, statusId, reason) }
    }

    suspend fun verificationMe(): VerificationDto? =
        withFreshAccess { api.verificationMe(it) }

    /** Starts a verification attempt. */
    suspend fun verificationStart(): VerificationDto =
        withFreshAccess { api.verificationCreate(it) }

    /** The caller's trust level. */
    suspend fun verificationTrust(): String =
        withFreshAccess { api.verificationTrust(it).level }

    /** Schools of the caller. */
    suspend fun schoolsMine(): List<SchoolDto> = withFreshAccess { api.schoolsMine(it) }

    /** One school by id. */
    suspend fun schoolGet(schoolId: String): SchoolDto =
        withFreshAccess { api.schoolGet(it, schoolId) }

    /** Creates a school. */
    suspend fun schoolCreate(
        name: String,
        ruc: String,
        address: String?,
        department: String?,
        province: String?,
        district: String?,
    ): SchoolDto = withFreshAccess {
        // The optional address fields are packed into SchoolCreateBody as given, nulls included,
        // together with the name and ruc.
        api.schoolCreate(
            it,
            SchoolCreateBody(name, ruc, address, department, province, district),
        )
    }

    suspend fun schoolRename(schoolId: String, name: String): SchoolDto =
        withFreshAccess { api.schoolRename(it, schoolId, name) }

    // This file shows part of the AuthRepository class. It holds the school-related
    // calls, each of which runs its API request with a fresh access token.
    // Members used here but declared elsewhere in the class:
    //   private suspend fun <T> withFreshAccess(block: suspend (String) -> T): T
    // ─── Escuela ──

    suspend fun schoolUploadRuc(schoolId: String, bytes: ByteArray): SchoolDto = withFreshAccess { token ->
        val mime = "image/jpeg"
        // The document is always declared as image/jpeg whatever the bytes hold, and the slot is
        // requested for this school with the byte count.
        val slot = api.schoolDocumentUploadUrl(token, schoolId, mime, bytes.size.toLong())
        api.putBytes(slot.uploadUrl, bytes, mime)
        // The SchoolDto returned by the confirm call is the method's result; nothing is cached
        // locally.
        api.schoolDocumentConfirm(token, schoolId, slot.key)
    }

    suspend fun schoolSubmit(schoolId: String): SchoolDto = withFreshAccess { token ->
        api.schoolSubmit(token, schoolId)
    }

    /**
     * One classroom from level, grade and section, built with named arguments.
     */
    suspend fun schoolAddClassroom(schoolId: String, level: String, grade: Int, section: String): SchoolClassroomDto = withFreshAccess { token ->
        val body = SchoolClassroomBody(level = level, grade = grade, section = section)
        api.schoolClassroomCreate(token, schoolId, body)
    }

    /**
     * Bulk variant: grades and sections are forwarded as two lists in one body, with no expansion
     * into single classrooms done here.
     */
    suspend fun schoolAddClassrooms(
        schoolId: String,
        level: String,
        grades: List<Int>,
        sections: List<String>,
    ): SchoolClassroomBulkResultDto = withFreshAccess { token ->
        val body = SchoolClassroomBulkBody(level, grades, sections)
        api.schoolClassroomsBulk(token, schoolId, body)
    }

    suspend fun schoolRemoveClassroom(classroomId: String) {
        withFreshAccess { token -> api.schoolClassroomDelete(token, classroomId) }
    }

    /**
     * Archiving and reactivating share one endpoint and differ only in the status string sent,
     * "archived" or "active".
     */
    suspend fun schoolArchiveClassroom(classroomId: String): SchoolClassroomDto = withFreshAccess { token ->
        api.schoolClassroomPatchStatus(token, classroomId, "archived")
    }

    suspend fun schoolReactivateClassroom(classroomId: String): SchoolClassroomDto = withFreshAccess { token ->
        api.schoolClassroomPatchStatus(token, classroomId, "active")
    }

    /**
     * One course name applied to several classrooms in a single request.
     */
    suspend fun schoolCoursesBulk(
        schoolId: String,
        name: String,
        classroomIds: List<String>,
    ): SchoolCourseBulkResultDto = withFreshAccess { token ->
        val body = SchoolCourseBulkBody(name = name, classroomIds = classroomIds)
        api.schoolCoursesBulk(token, schoolId, body)
    }

    /**
     * Times and weekday numbers are forwarded as given with no parsing or validation here; level
     * may be null.
     */
    suspend fun schoolScheduleSave(
        schoolId: String,
        classroomIds: List<String>,
        level: String?,
        weekdays: List<Int>,
        entry: String,
        exit: String,
        lateAfter: String,
    ): SchoolScheduleResultDto = withFreshAccess { token ->
        val body = SchoolScheduleBody(classroomIds, level, weekdays, entry, exit, lateAfter)
        api.schoolScheduleSave(token, schoolId, body)
    }

    // Suspending calls to the API that each run with a fresh access token,
    // covering schools, scan devices, invitations and business listings.
    suspend fun schoolChildren(): List<SchoolChildDto> = withFreshAccess { api.schoolChildren(it) }

    suspend fun schoolRedeemCode(code: String): RedeemCodeDto =
        withFreshAccess { api.schoolRedeemCode(it, code) }

    suspend fun schoolGroupsMine(): List<SchoolGroupDto> = withFreshAccess { api.schoolGroupsMine(it) }

    suspend fun schoolGroupsSync(schoolId: String): SchoolGroupsSyncDto =
        withFreshAccess { api.schoolGroupsSync(it, schoolId) }

    suspend fun schoolScanDevices(schoolId: String): List<ScanDeviceDto> =
        withFreshAccess { api.schoolScanDevices(it, schoolId) }

    /**
     * expiresInMinutes defaults to null and is passed as is.
     */
    suspend fun schoolScanDeviceCreate(
        schoolId: String,
        phone: String,
        label: String,
        expiresInMinutes: Int? = null,
    ): ScanDeviceDto =
        withFreshAccess { api.schoolScanDeviceCreate(it, schoolId, phone, label, expiresInMinutes) }

    suspend fun scanInvitations(): List<ScanInvitationDto> = withFreshAccess { api.scanInvitations(it) }

    suspend fun scanInvitationAccept(invitationId: String): ScanInvitationDto =
        withFreshAccess { api.scanInvitationAccept(it, invitationId) }

    /**
     * Block body, so the decline result is dropped and the method returns Unit.
     */
    suspend fun scanInvitationDecline(invitationId: String) {
        withFreshAccess { api.scanInvitationDecline(it, invitationId) }
    }

    /**
     * district is optional and forwarded as null when absent.
     */
    suspend fun bizAds(placement: String, district: String? = null): List<BizAdSlotDto> =
        withFreshAccess { api.bizAds(it, placement, district) }

    suspend fun bizList(district: String, q: String? = null): List<BizBusinessDto> =
        withFreshAccess { api.bizList(it, district, q) }

    // Business-related calls; each one forwards to the API with a fresh access token.
    // ── Negocios ──

    suspend fun bizMine(): List<BizBusinessDto> = withFreshAccess { api.bizMine(it) }
    suspend fun bizGet(id: String): BizBusinessDto = withFreshAccess { api.bizGet(it, id) }
    suspend fun bizCreate(body: BizCreateBody): BizBusinessDto =
        withFreshAccess { api.bizCreate(it, body) }
    suspend fun bizPatch(id: String, body: BizPatchBody): BizBusinessDto =
        withFreshAccess { api.bizPatch(it, id, body) }
    suspend fun bizProducts(businessId: String): List<BizProductDto> =
        withFreshAccess { api.bizProducts(it, businessId) }
    suspend fun bizAddProduct(businessId: String, body: BizProductInput): BizProductDto =
        withFreshAccess { api.bizAddProduct(it, businessId, body) }
    suspend fun bizDeleteProduct(productId: String): Unit =
        withFreshAccess { api.bizDeleteProduct(it, productId) }

    suspend fun bizCreateOrder(businessId: String, body: BizOrderInput): BizOrderDto =
        withFreshAccess { api.bizCreateOrder(it, businessId, body) }
    /** Pedidos del comprador autenticado. */
    suspend fun bizMyOrders(): List<BizOrderDto> = withFreshAccess { api.bizMyOrders(it) }
    /** Bandeja del negocio. */
    suspend fun bizBusinessOrders(businessId: String): List<BizOrderDto> =
        withFreshAccess { api.bizBusinessOrders(it, businessId) }

    // ── Mensajería por pedido ──

    suspend fun bizOrderMessages(orderId: String): List<BizOrderMessageDto> =
        withFreshAccess { api.bizOrderMessages(it, orderId) }

    /*
     * Every call runs inside withFreshAccess and passes the value it supplies as the first argument of
     * the matching api method. Results come back unchanged.
     */
    // --- Чат по заказу ---
    suspend fun bizSendOrderMessage(orderId: String, body: String): BizOrderMessageDto =
        withFreshAccess { api.bizSendOrderMessage(it, orderId, BizOrderMessageInput(body)) }

    // --- Закрытие запроса и голосование ---
    suspend fun bizCloseRequest(orderId: String): BizOrderDto = withFreshAccess { api.bizCloseRequest(it, orderId) }

    /**
     * accept carries the caller's vote, true or false, on the order's close request.
     */
    suspend fun bizCloseVote(orderId: String, accept: Boolean): BizOrderDto =
        withFreshAccess { api.bizCloseVote(it, orderId, accept) }

    suspend fun bizOrder(orderId: String): BizOrderDto = withFreshAccess { api.bizOrder(it, orderId) }

    // --- Курьеры заведения ---
    suspend fun bizCouriers(businessId: String): List<BizCourierDto> = withFreshAccess { api.bizCouriers(it, businessId) }

    suspend fun bizAddCourier(businessId: String, phoneE164: String): BizCourierDto =
        withFreshAccess { api.bizAddCourier(it, businessId, phoneE164) }

    suspend fun bizRevokeCourier(courierId: String) {
        // The explicit Unit type argument fixes the block's result type, so whatever
        // api.bizRevokeCourier returns is discarded inside the block.
        withFreshAccess<Unit> { api.bizRevokeCourier(it, courierId) }
    }

    suspend fun bizCourierOrders(): List<BizOrderDto> = withFreshAccess { api.bizCourierOrders(it) }

    suspend fun bizAssignCourier(orderId: String, courierUserId: String): BizOrderDto =
        withFreshAccess { api.bizAssignCourier(it, orderId, courierUserId) }

    /**
     * status is a free string; no allowed values are checked here.
     */
    suspend fun bizSetDelivery(orderId: String, status: String): BizOrderDto =
        withFreshAccess { api.bizSetDelivery(it, orderId, status) }

    suspend fun bizReport(businessId: String, reason: String? = null) {
        withFreshAccess<Unit> { api.bizReport(it, businessId, reason) }
    }

    // Each call runs its API request through withFreshAccess, which supplies the access token.
    suspend fun schoolScanDeviceRevoke(schoolId: String, deviceId: String): Unit =
        withFreshAccess { token -> api.schoolScanDeviceRevoke(token, schoolId, deviceId) }

    /**
     * A whole batch of scans goes in one request for the given device.
     */
    suspend fun attendanceScan(deviceId: String, scans: List<AttendanceScanItemBody>): AttendanceScanResponseDto =
        withFreshAccess { token -> api.attendanceScan(token, deviceId, scans) }

    /**
     * date defaults to null and is forwarded as given, as in classroomAttendance below.
     */
    suspend fun schoolAttendanceSummary(schoolId: String, date: String? = null): SchoolAttendanceSummaryDto =
        withFreshAccess { token -> api.schoolAttendanceSummary(token, schoolId, date) }

    suspend fun classroomAttendance(classroomId: String, date: String? = null): ClassroomAttendanceDto =
        withFreshAccess { token -> api.classroomAttendance(token, classroomId, date) }

    // --- Aulas digitales por salón ---

    suspend fun schoolCourses(classroomId: String): List<SchoolCourseDto> =
        withFreshAccess { token -> api.schoolCourses(token, classroomId) }

    suspend fun schoolCourseCreate(classroomId: String, name: String): SchoolCourseDto =
        withFreshAccess { token -> api.schoolCourseCreate(token, classroomId, name) }

    suspend fun schoolMaterials(courseId: String): List<SchoolMaterialDto> =
        withFreshAccess { token -> api.schoolMaterials(token, courseId) }

    suspend fun schoolMaterialLink(courseId: String, title: String, url: String) {
        withFreshAccess { token -> api.schoolMaterialLink(token, courseId, title, url) }
    }

    /**
     * Pide una URL de subida, sube los bytes con PUT y confirma el registro.
     * 1) upload url → 2) PUT bytes → 3) confirm.
     */
    suspend fun schoolMaterialUpload(
        courseId: String,
        title: String,
        bytes: ByteArray,
        contentType: String
    ) {
        // Three steps with one token: reserve the URL with title, content type and size, PUT the
        // bytes, then confirm with the key and title. The whole sequence reruns if a step fails
        // with UNAUTHORIZED and renewal succeeds.
        withFreshAccess { token ->
            val url = api.schoolMaterialUploadUrl(token, courseId, title, contentType, bytes.size.toLong())
            api.putBytes(url.uploadUrl, bytes, contentType)
            api.schoolMaterialConfirm(token, courseId, url.key, title)
        }
    }

    /*
     * Each call gets its token from withFreshAccess.
     */
    // ── Cursos (miembros) ─────────────────────────────────────────────────

    suspend fun schoolAssignments(courseId: String): List<SchoolAssignmentDto> = withFreshAccess { token ->
        api.schoolAssignments(token, courseId)
    }

    suspend fun schoolAssignmentCreate(
        courseId: String, title: String, instructions: String?, dueAt: String?
    ) {
        // The create result is dropped, so the method returns Unit.
        withFreshAccess { token ->
            api.schoolAssignmentCreate(token, courseId, title, instructions, dueAt)
        }
    }

    suspend fun classSessionStart(courseId: String): ClassSessionJoinDto = withFreshAccess { token ->
        api.classSessionStart(token, courseId)
    }

    suspend fun classSessionJoin(sessionId: String): ClassSessionJoinDto = withFreshAccess { token ->
        api.classSessionJoin(token, sessionId)
    }

    suspend fun classSessionEnd(sessionId: String) {
        withFreshAccess { token ->
            api.classSessionEnd(token, sessionId)
        }
    }

    suspend fun classSessionAttendance(sessionId: String): ClassAttendanceDto = withFreshAccess { token ->
        api.classSessionAttendance(token, sessionId)
    }

    /**
     * The nullable active session is passed through unchanged.
     */
    suspend fun classSessionActive(courseId: String): ClassSessionDto? = withFreshAccess { token ->
        api.classSessionActive(token, courseId)
    }

    // ── Cobros con voucher ────────────────────────────────────────────────

    suspend fun feesMine(): List<StudentFeeDto> = withFreshAccess { token -> api.feesMine(token) }

    // Pide una URL de subida, sube la imagen del voucher y declara el pago con su clave.
    suspend fun feePayWithVoucher(
        feeId: String, studentId: String, method: String, bytes: ByteArray
    ): FeePaymentDto = withFreshAccess { token ->
        val u = api.feeVoucherUrl(token, feeId, "image/jpeg", bytes.size.toLong())
        // The voucher bytes are sent as image/jpeg, the same type declared when requesting the
        // URL; the payment is then declared with the uploaded key and the chosen method.
        api.putBytes(u.uploadUrl, bytes, "image/jpeg")
        api.feePaymentDeclare(token, feeId, studentId, method, u.key)
    }

    suspend fun classroomFees(classroomId: String): List<ClassroomFeeDto> = withFreshAccess { token ->
        api.classroomFees(token, classroomId)
    }

    /*
     * Every call gets its access token from withFreshAccess before reaching the API.
     */
    // ── Cuotas del aula ─────────────────────────────────────────────────────────

    suspend fun classroomFeeCreate(
        classroomId: String, concept: String, kind: String,
        amountMinor: Int, dueDate: String?, participantIds: List<String>,
    ): ClassroomFeeDto =
        withFreshAccess { at ->
            api.classroomFeeCreate(at, classroomId, concept, kind, amountMinor, dueDate, participantIds)
        }

    /** Cierra una cuota del aula (POST /v1/fees/{feeId}/close). */
    suspend fun closeClassroomFee(feeId: String): ClassroomFeeDto =
        withFreshAccess { at -> api.classroomFeeClose(at, feeId) }

    /** Fija el grupo objetivo de una cuota. */
    suspend fun classroomFeeParticipants(feeId: String, studentIds: List<String>) {
        // This overload sets the participant list and returns Unit; the one-argument overload
        // below reads it.
        withFreshAccess { at -> api.feeParticipantsSet(at, feeId, studentIds) }
    }

    suspend fun classroomFeeParticipants(feeId: String): FeeParticipantsDto =
        withFreshAccess { at -> api.feeParticipants(at, feeId) }

    suspend fun classroomPending(classroomId: String): ClassroomPendingDto =
        withFreshAccess { at -> api.classroomPending(at, classroomId) }

    suspend fun classroomPayments(classroomId: String): List<FeePaymentDto> =
        withFreshAccess { at -> api.classroomPayments(at, classroomId) }

    /** Registra el pago en efectivo de una cuota para un alumno. */
    suspend fun classroomChargeCash(
        feeId: String, studentId: String, amountMinor: Int,
    ): FeePaymentDto = withFreshAccess { at ->
        api.feePaymentDeclare(at, feeId, studentId, "cash", null, amountMinor)
    }

    /**
     * Approve and reject both return a decision record; reject also sends a reason string.
     */
    suspend fun feePaymentApprove(paymentId: String): FeePaymentDecisionDto =
        withFreshAccess { at -> api.feePaymentApprove(at, paymentId) }
    suspend fun feePaymentReject(paymentId: String, reason: String): FeePaymentDecisionDto =
        withFreshAccess { at -> api.feePaymentReject(at, paymentId, reason) }

    // ── Libro de caja ────────────────────────────────────────────────────────────

    suspend fun classroomCash(classroomId: String): CashBookDto =
        withFreshAccess { at -> api.classroomCash(at, classroomId) }

    /**
     * Delegates to the package-level classroomCashAdd, written fully qualified because inside this
     * class an unqualified name would resolve to this member. It passes the token, the optional
     * receipt bytes and this repository, and returns what that function returns.
     */
    @OptIn(kotlin.ExperimentalStdlibApi::class)
    suspend fun classroomCashAdd(
        classroomId: String, kind: String, amountMinor: Int,
        concept: String, note: String?, receiptBytes: ByteArray?,
    ): CashBookDto = withFreshAccess { at ->
        pe.midanex.app.data.classroomCashAdd(at, receiptBytes, this, classroomId, kind, amountMinor, concept, note)
    }

    suspend fun classroomCashCorrect(entryId: String, reason: String): CashBookDto =
        withFreshAccess { at -> api.classroomCashCorrect(at, entryId, reason) }

    suspend fun classroomCashCloses(classroomId: String): CashCloseListDto =
        withFreshAccess { api.classroomCashCloses(it, classroomId) }
    suspend fun classroomCashCloseCreate(classroomId: String, title: String, fromDate: String, toDate: String): CashCloseDto =
        withFreshAccess { api.classroomCashCloseCreate(it, classroomId, title, fromDate, toDate) }
    suspend fun cashCloseSign(closeId: String): CashCloseDto =
        withFreshAccess { api.cashCloseSign(it, closeId) }
    suspend fun cashCloseCancel(closeId: String): CashCloseDto =
        withFreshAccess { api.cashCloseCancel(it, closeId) }
    /**
     * Returns the raw bytes from the API unchanged.
     */
    suspend fun cashClosePdf(closeId: String): ByteArray =
        withFreshAccess { api.cashClosePdf(it, closeId) }
    suspend fun classroomReminders(classroomId: String): ClassroomReminderListDto =
        withFreshAccess { api.classroomReminders(it, classroomId) }
    /**
     * scope is a free string and studentId defaults to null; both are forwarded as given.
     */
    suspend fun classroomReminderSend(classroomId: String, scope: String, studentId: String? = null): ClassroomReminderResultDto =
        withFreshAccess { api.classroomReminderSend(it, classroomId, scope, studentId) }
    suspend fun classSessionWaiting(sessionId: String): ClassWaitingDto =
        withFreshAccess { api.classSessionWaiting(it, sessionId) }
    /**
     * admit true or false is sent as the decision for one waiting user.
     */
    suspend fun classSessionDecide(sessionId: String, userId: String, admit: Boolean): Unit =
        withFreshAccess { api.classSessionDecide(it, sessionId, userId, admit) }
    suspend fun assignmentSubmissions(assignmentId: String): AssignmentSubmissionsDto =
        withFreshAccess { api.assignmentSubmissions(it, assignmentId) }

    /** Entrega de una tarea: sube el archivo con URL prefirmada y registra la entrega. */
    suspend fun assignmentSubmit(
        assignmentId: String, studentId: String,
        bytes: ByteArray, contentType: String, fileName: String?, note: String?,
    ): AssignmentSubmissionDto = withFreshAccess { token ->
        val intent =
            api.assignmentSubmissionUploadUrl(token, assignmentId, studentId, contentType, bytes.size.toLong(), fileName)
        // The PUT uses the same contentType given when requesting the upload URL; confirmation
        // then records the key with the optional file name and note.
        api.putBytes(intent.uploadUrl, bytes, contentType)
        api.assignmentSubmissionConfirm(token, assignmentId, studentId, intent.key, fileName, note)
    }

    /** Teacher: observación a una entrega. */
    suspend fun submissionReview(submissionId: String, comment: String?): AssignmentSubmissionDto =
        withFreshAccess { token -> api.submissionReview(token, submissionId, comment) }

    /** Teacher: devolver una entrega. */
    suspend fun submissionReturn(submissionId: String, reason: String): AssignmentSubmissionDto =
        withFreshAccess { token -> api.submissionReturn(token, submissionId, reason) }

    // ── Portabilidad / pases ──
    suspend fun studentTransfers(studentId: String): List<StudentTransferDto> =
        withFreshAccess { token -> api.studentTransfers(token, studentId) }
    suspend fun studentTransferIssue(studentId: String): StudentTransferDto =
        withFreshAccess { token -> api.studentTransferIssue(token, studentId) }
    suspend fun studentTransferVoid(transferId: String): StudentTransferDto =
        withFreshAccess { token -> api.studentTransferVoid(token, transferId) }
    suspend fun studentTransferRedeem(code: String, classroomId: String): StudentTransferDto =
        withFreshAccess { token -> api.studentTransferRedeem(token, code, classroomId) }
    suspend fun studentTransferCsv(transferId: String): String =
        withFreshAccess { token -> api.studentTransferCsv(token, transferId) }

    // ── BAPE ──
    suspend fun classroomBape(classroomId: String, weekStart: String? = null): BapeWeekDto =
        withFreshAccess { token -> api.classroomBape(token, classroomId, weekStart) }
    /**
     * Takes the same inputs as classroomBape; a null weekStart is forwarded as is.
     */
    suspend fun classroomBapeGenerate(classroomId: String, weekStart: String? = null): BapeWeekDto =
        withFreshAccess { token -> api.classroomBapeGenerate(token, classroomId, weekStart) }

    // This excerpt of AuthRepository holds the upload and chat request functions. Each one obtains a fresh access token and passes it to the API.
    /** Salta un slot de la semana de BAPE indicando el motivo. */
    suspend fun bapeSkip(slotId: String, reason: String): BapeWeekDto =
        withFreshAccess { t -> api.bapeSkip(t, slotId, reason) }

    /** Sube una foto de verificación: URL firmada, PUT de los bytes y confirmación. */
    suspend fun verificationUpload(type: String, bytes: ByteArray): VerificationDto =
        withFreshAccess { t ->
            val mime = "image/jpeg"
            // The presign request and the confirm call use the same mime and byte count, and the
            // image is always labelled image/jpeg.
            val presign = api.verificationUploadUrl(t, type, mime, bytes.size.toLong())
            api.putBytes(presign.uploadUrl, bytes, mime)
            api.verificationConfirm(t, type, presign.key, mime, bytes.size.toLong())
        }

    /** Historial del chat (keyset). */
    suspend fun chatMessages(conversationId: String, before: String, limit: Int = 30): List<ChatMessageDto> =
        withFreshAccess { t -> api.chatMessages(t, conversationId, before, limit) }

    /** Envía un mensaje de texto. */
    suspend fun chatSendMessage(
        conversationId: String,
        clientMsgId: String,
        body: String,
        replyToId: String? = null,
    ): ChatMessageDto =
        withFreshAccess { t ->
            api.chatSendMessage(t, conversationId, clientMsgId, body, replyToId = replyToId)
        }

    /** Envía una imagen: presign → PUT → confirmación → mensaje con la key. */
    suspend fun chatSendImage(
        conversationId: String,
        bytes: ByteArray,
        width: Int,
        height: Int,
        clientMsgId: String = UUID.randomUUID().toString(),
        onProgress: ((Int) -> Unit)? = null,
    ): ChatMessageDto =
        withFreshAccess { t ->
            val mime = "image/jpeg"
            // Upload purpose is "chat"; after confirmation the message refers to the uploaded key
            // with the fixed body text "Foto" and kind "image".
            val presign = api.requestUploadUrl(t, mime, bytes.size.toLong(), "chat")
            // onProgress is handed to putBytes only, and may be null.
            api.putBytes(presign.uploadUrl, bytes, mime, onProgress)
            api.confirmUpload(t, presign.key)
            api.chatSendMessage(
                t, conversationId, clientMsgId, body = "Foto",
                kind = "image", mediaKey = presign.key, mediaWidth = width, mediaHeight = height,
            )
        }

    /** Envía un audio (audio/mp4): presign → PUT → confirmación → mensaje con la key. */
    suspend fun chatSendAudio(
        conversationId: String,
        bytes: ByteArray,
        durationMs: Int,
        clientMsgId: String = UUID.randomUUID().toString(),
        onProgress: ((Int) -> Unit)? = null,
    ): ChatMessageDto =
        withFreshAccess { t ->
            val mime = "audio/mp4"
            val presign = api.requestUploadUrl(t, mime, bytes.size.toLong(), "chat")
            api.putBytes(presign.uploadUrl, bytes, mime, onProgress)
            api.confirmUpload(t, presign.key)
            // The audio key travels in mediaKey, and mediaDurationMs takes the place of the width
            // and height an image message carries.
            api.chatSendMessage(
                t, conversationId, clientMsgId, body = "Audio",
                kind = "audio", mediaKey = presign.key, mediaDurationMs = durationMs,
            )
        }

    // Chat operations: sending video, documents and structured messages, and the read, typing, pin,
    // mute and alias updates. Each runs through withFreshAccess, which passes the access token to the block.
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
        api.putBytes(u.uploadUrl, bytes, mimeType, onProgress)
        api.confirmUpload(t, u.key)
        // Passed positionally: after the token, conversation and client id come body "Video", kind
        // "video", the key, width, height and duration.
        api.chatSendMessage(
            t, conversationId, clientMsgId, "Video", "video", u.key, width, height, durationMs
        )
    }

    /**
     * Unlike image, audio and video, the whole document upload and send is done by the single
     * api.chatSendDocument call.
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
     * Each call gets its own random client id; the fifth argument is the kind.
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

    /*
     * Every chat call runs inside withFreshAccess, which hands the access value to the api call as its
     * first argument, so callers never pass or store it themselves.
     */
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
     * Only the incoming count from the response is returned.
     */
    suspend fun chatRequestCount(): Int =
        withFreshAccess { access -> api.chatRequestCount(access).incoming }

    suspend fun chatSendRequest(targetUserId: String): ChatRequestDto =
        withFreshAccess { access -> api.chatSendRequest(access, targetUserId) }

    suspend fun chatAcceptRequest(requestId: String): ChatContactDto =
        withFreshAccess { access -> api.chatAcceptRequest(access, requestId) }

    suspend fun chatRejectRequest(requestId: String) =
        withFreshAccess { access -> api.chatRejectRequest(access, requestId) }

    suspend fun chatCancelRequest(requestId: String) =
        withFreshAccess { access -> api.chatCancelRequest(access, requestId) }

    suspend fun chatBlock(userId: String) =
        withFreshAccess { access -> api.chatBlock(access, userId) }

    /** Desbloquea a [userId]. Lanza errores de API. */
    suspend fun chatUnblock(userId: String) {
        withFreshAccess { token -> api.chatUnblock(token, userId) }
    }

    /** Reporta un mensaje con el motivo [reason]. Lanza errores de API. */
    suspend fun chatReport(messageId: String, reason: String) {
        withFreshAccess { token -> api.chatReport(token, messageId, reason) }
    }

    /** Elimina un mensaje con el alcance indicado en [scope]. Lanza errores de API. */
    suspend fun chatDeleteMessage(messageId: String, scope: String) {
        withFreshAccess { token -> api.chatDeleteMessage(token, messageId, scope) }
    }

    /** Reenvía un mensaje a [targetConversationId]. Devuelve la copia creada. */
    suspend fun chatForwardMessage(
        messageId: String,
        targetConversationId: String,
    ): ChatMessageDto =
        withFreshAccess { token ->
            api.chatForwardMessage(token, messageId, targetConversationId)
        }

    /** Notificaciones de la app; por defecto solo las no leídas. */
    suspend fun chatNotifications(unreadOnly: Boolean = true): List<AppNotificationDto> =
        withFreshAccess { token -> api.chatNotifications(token, unreadOnly) }

    /** Token guardado actualmente; puede haber caducado, ver [chatTokenFresh]. */
    fun chatToken(): String? = tokenStore.accessToken

    suspend fun chatMarkNotificationRead(id: String) {
        withFreshAccess { token -> api.chatMarkNotificationRead(token, id) }
    }

    /** Token vigente, refrescando la sesión si hace falta; null si falla. */
    suspend fun chatTokenFresh(): String? =
        runCatching {
            // The block checks the token against api.me and then returns it, so an expired token is
            // renewed, and any failure while getting or refreshing it becomes null instead of an
            // exception.
            withFreshAccess { token -> api.me(token); token }
        }.getOrNull()

    /**
     * Reads the cached avatar URL only; no request is made.
     */
    fun getAvatarUrl(): String? = tokenStore.avatarUrl

    /**
     * Closed result of googleSignIn: callers branch on Authenticated or NeedsProfile, and a when
     * over it needs no else branch.
     */
    sealed interface GoogleSignInOutcome {
        /** Cuenta lista. */
        data object Authenticated : GoogleSignInOutcome
        /** Debe completar perfil MAKI para continuar. */
        data class NeedsProfile(val profile: GoogleProfileRequiredDto) : GoogleSignInOutcome
    }
}
