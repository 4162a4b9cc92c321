package pe.midanex.app.data

class AuthRepository(
    private val api: AuthApi,
    private val tokenStore: TokenStore,
) {

    private companion object

    /** Verifica el teléfono ya (estando logueado) y actualiza el perfil local. */
    suspend fun verifyPhone(phoneE164: String, code: String): Boolean {
        val role = tokenStore.getAccessToken() ?: throw AuthException("UNAUTHORIZED", "Sesión no válida")
        val res = api.verifyPhone(role, phoneE164, code)
        tokenStore.updatePhone(res.phoneE164, res.phoneVerified)
        return res.phoneVerified
    }

    /** Perfil actual (api.me). */
    // Ante 401 (access expirado) renueva con el refresh token, guarda la sesión
    // nueva y reintenta en vez de forzar re-login.
    suspend fun loadProfile(): UserDto {
        val access = tokenStore.getAccessToken() ?: throw AuthException("UNAUTHORIZED", "Sesión no válida")
        return try {
            api.me(access)
        } catch (e: AuthException) {
            // Errors other than UNAUTHORIZED propagate unchanged; only an expired access token is
            // renewed.
            if (e.code != "UNAUTHORIZED") throw e
            val refresh = tokenStore.getRefreshToken()
                ?: throw AuthException("UNAUTHORIZED", "Sesión no válida")
            val r = api.refresh(refresh)
            // The new pair is saved before retrying so later calls use it too; a second 401 from
            // api.me propagates.
            tokenStore.save(
                r.accessToken, r.refreshToken, r.user.email,
                r.user.displayName ?: r.user.firstName,
                r.user.phoneE164, r.user.phoneVerified, r.user.avatarUrl,
            )
            api.me(r.accessToken)
        }
    }

    suspend fun updateProfile(
        firstName: String, lastName: String,
        region: String, province: String, district: String,
        password: String,
    ): UserDto {
        val access = tokenStore.getAccessToken() ?: throw AuthException("UNAUTHORIZED", "Sesión no válida")
        val saved = api.updateProfile(access, firstName, lastName, region, province, district, password)
        // Only the display name is refreshed locally, falling back to firstName when displayName
        // is null.
        tokenStore.updateName(saved.displayName ?: saved.firstName)
        return saved
    }

    /** Acepta el consentimiento vigente tras el login. Con recuperación 401: si el
     *  access expiró, renueva con refresh y vuelve a aceptar. Devuelve false si no
     *  logró aceptar. */
    suspend fun acceptCurrentConsent(): Boolean {
        val access = tokenStore.getAccessToken() ?: return false
        return try {
            val consent = api.legalConsent()
            api.acceptConsent(access, consent.consentVersion)
            true
        } catch (e: AuthException) {
            // Only an expired session gets a retry; any other auth error means the consent was not
            // accepted.
            if (e.code != "UNAUTHORIZED") return false
            if (!renewWithRefreshToken()) return false
            // The token is read again from the store because the renewal replaced the one held in
            // access.
            val fresh = tokenStore.getAccessToken() ?: return false
            runCatching {
                // The consent version is fetched again on retry rather than reusing the earlier
                // one.
                val consent = api.legalConsent()
                api.acceptConsent(fresh, consent.consentVersion)
            }.isSuccess
        } catch (e: Exception) {
            false
        }
    }

    // Tras cambiar la clave se guardan los tokens nuevos que devuelve el backend.
    suspend fun changePassword(currentPassword: String, newPassword: String) {
        val tk = tokenStore.getAccessToken()
            ?: throw AuthException("UNAUTHORIZED", "Sesión no válida")
        val res = api.changePassword(tk, currentPassword, newPassword)
        // The previous tokens are overwritten, so the session continues with the pair issued after
        // the change.
        tokenStore.save(
            res.accessToken, res.refreshToken, res.user.email,
            res.user.displayName ?: res.user.firstName,
            res.user.phoneE164, res.user.phoneVerified, res.user.avatarUrl,
        )
    }

    suspend fun loadSessions(): List<SessionDto> =
        withFreshAccess { tk -> api.listSessions(tk) }

    suspend fun revokeSession(sessionId: String) {
        withFreshAccess { tk -> api.revokeSession(tk, sessionId) }
    }
}
