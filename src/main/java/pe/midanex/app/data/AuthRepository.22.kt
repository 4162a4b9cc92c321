package pe.midanex.app.data

class AuthRepository(
    private val api: AuthApi,
    private val tokenStore: TokenStore,
) {
    /** Desbloquea a [userId]. Lanza errores de API. */
    suspend fun chatUnblock(userId: String) {
        // Every call takes its token from withFreshAccess rather than chatToken(), which may hold
        // an expired value.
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

    /**
     * Marks notification [id] as read; API errors reach the caller.
     */
    suspend fun chatMarkNotificationRead(id: String) {
        withFreshAccess { token -> api.chatMarkNotificationRead(token, id) }
    }

    /** Token vigente, refrescando la sesión si hace falta; null si falla. */
    suspend fun chatTokenFresh(): String? =
        runCatching {
            // The block returns the token unchanged, so any failure while getting or refreshing it
            // becomes null instead of an exception.
            withFreshAccess { it }
        }.getOrNull()

    /**
     * Read from the token store only; no request is made and null is possible.
     */
    fun getAvatarUrl(): String? = tokenStore.avatarUrl

    /**
     * Defaults describe an empty configuration: no ids enabled, no update required, schools off.
     */
    data class AppConfigState(
        val enabledIds: Set<String> = emptySet(),
        val updateRequired: Boolean = false,
        val schoolsEnabled: Boolean = false,
    )

    private companion object

    sealed interface GoogleSignInOutcome {
        /** Cuenta lista. */
        data object Authenticated : GoogleSignInOutcome
        /** Debe completar perfil MAKI para continuar. */
        data class NeedsProfile(val profile: GoogleProfileRequiredDto) : GoogleSignInOutcome
    }
}
