package pe.midanex.app.data

class AuthRepository(
    private val api: AuthApi = AuthApi(),
    private val tokenStore: TokenStore,
    private val configStore: AppConfigStore
) {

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
        val accessToken = tokenStore.accessToken ?: return false
        return try {
            val user = api.me(accessToken)
            // Keeps the same access token and the existing refresh token; the call only updates
            // the stored profile fields.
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
            // Only an UNAUTHORIZED rejection triggers the refresh; any other AuthException code
            // keeps the stored session, so a server error never logs the user out.
            if (e.code == "UNAUTHORIZED") renewWithRefreshToken() else true
        } catch (e: Exception) {
            true // cualquier otro error: se conserva la sesión guardada
        }
    }

    private suspend fun renewWithRefreshToken(): Boolean {
        val rt = tokenStore.refreshToken ?: return clearAndFail()
        return try {
            val session = api.refresh(rt)
            tokenStore.save(session.accessToken, session.refreshToken, session.user.email,
                session.user.displayName ?: session.user.firstName,
                session.user.phoneE164, session.user.phoneVerified, session.user.avatarUrl)
            true
        } catch (e: Exception) {
            // Unlike restoreSession, any refresh failure, including a network error, clears the
            // stored tokens and sends the user to login.
            clearAndFail()
        }
    }

    private fun clearAndFail(): Boolean {
        tokenStore.clear()
        return false
    }

    /** Revoca la sesión en el servidor y borra la cache local. */
    suspend fun logout() {
        // Server revocation is best-effort: its failure is swallowed so the local clear always
        // runs.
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
         * Order: fresh cache (skipped when forced), then the server, then any stale cache.
         * fetchConfig returns null without a token or on failure, so the chain falls through.
         */
        val dto = (if (!forceRefresh) configStore.loadFresh(CACHE_TTL_MILLIS)
                  else null)
            ?: fetchConfig()
            ?: configStore.loadAny()
        return dto?.toState(appVersion) ?: AppConfigState()
    }

    private suspend fun fetchConfig(): AppConfigDto? {
        val accessToken = tokenStore.accessToken ?: return null
        // The cache is written only after a successful response; any exception, including one from
        // save, yields null.
        return runCatching { api.appConfig(accessToken).also { configStore.save(it) } }
            .getOrNull()
    }

    private fun AppConfigDto.toState(appVersion: String): AppConfigState {
        val updateRequired = isOlderThan(appVersion, minAppVersion)
        // A required update empties the accesses, not the default {"quiz"}, and also disables
        // schools.
        val enabled = if (updateRequired) emptySet()
                      else accesses.filter { it.enabled }.map { it.id }.toSet()
        return AppConfigState(accesses = enabled,
            updateRequired = updateRequired,
            schoolsEnabled = schoolsEnabled && !updateRequired)
    }

    /** Compara versiones "M.m.p" segmento a segmento. true si current < minimum. */
    fun isOlderThan(current: String, minimum: String): Boolean {
        // Non-numeric segments count as 0, and missing trailing segments also count as 0, so "1.2"
        // equals "1.2.0". Example: "1.10" vs "1.9" compares 10 with 9, giving false.
        fun parts(v: String) = v.split(".").map { it.toIntOrNull() ?: 0 }
        val c = parts(current); val m = parts(minimum)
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
        return when (val r = api.googleSignIn(
            GoogleSignInBody(idToken, acceptTerms = acceptTerms, birthDate = birthDate,
                firstName = firstName, lastName = lastName, region = region,
                province = province, district = district)
        )) {
            is GoogleSignInResult.ProfileRequired -> GoogleSignInOutcome.NeedsProfile(r.profile)
            is GoogleSignInResult.Session -> {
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
        // Uses the same code as the server's rejection so callers handle both alike.
        val accessToken = tokenStore.accessToken
            ?: throw AuthException("UNAUTHORIZED", "Sesión no válida")
        return api.startPhoneVerification(accessToken, phoneE164)
    }
}
