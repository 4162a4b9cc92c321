package pe.midanex.app.data

import retrofit2.HttpException

class AuthRepository(
    private val api: AuthApi,
    private val tokenStore: TokenStore
) {

    // Runs the call with the stored access token; on an HTTP error it refreshes the tokens once and retries.
    private suspend fun <T> withFreshAccess(block: suspend (String) -> T): T {
        var access = tokenStore.getAccessToken()
        // Only a null token stops here, with IllegalStateException from error(), and no refresh is
        // tried; a blank token is still sent.
        if (access == null) {
            error("No hay sesión activa")
        }

        return try {
            block(access)
        } catch (_: HttpException) {
            // Any HttpException leads here, whatever its status, so every HTTP failure costs one
            // refresh call before the request is repeated.
            val refresh = tokenStore.getRefreshToken()
            if (refresh.isNullOrBlank()) throw IllegalStateException("Sesión expirada")
            val refreshed = api.refresh(TokenRefreshRequest(refresh))
            // The new pair is saved before the retry so later calls start from it even if the
            // retried call fails.
            tokenStore.saveTokens(refreshed.access, refreshed.refresh)
            access = refreshed.access
            // Errors from this second attempt, or from api.refresh above, are not caught and reach
            // the caller.
            block(access)
        }
    }

    suspend fun classroomCashCloses(classroomId: String): CashCloseListDto =
        withFreshAccess { api.classroomCashCloses(it, classroomId) }
    suspend fun classroomCashCloseCreate(classroomId: String, title: String, fromDate: String, toDate: String): CashCloseDto =
        withFreshAccess { api.classroomCashCloseCreate(it, classroomId, title, fromDate, toDate) }
    suspend fun cashCloseSign(closeId: String): CashCloseDto =
        withFreshAccess { api.cashCloseSign(it, closeId) }
    suspend fun cashCloseCancel(closeId: String): CashCloseDto =
        withFreshAccess { api.cashCloseCancel(it, closeId) }
    suspend fun cashClosePdf(closeId: String): ByteArray =
        withFreshAccess { api.cashClosePdf(it, closeId) }
    suspend fun classroomReminders(classroomId: String): ClassroomReminderListDto =
        withFreshAccess { api.classroomReminders(it, classroomId) }
    suspend fun classroomReminderSend(classroomId: String, scope: String, studentId: String? = null): ClassroomReminderResultDto =
        withFreshAccess { api.classroomReminderSend(it, classroomId, scope, studentId) }
    suspend fun classSessionWaiting(sessionId: String): ClassWaitingDto =
        withFreshAccess { api.classSessionWaiting(it, sessionId) }
    suspend fun classSessionDecide(sessionId: String, userId: String, admit: Boolean): Unit =
        withFreshAccess { api.classSessionDecide(it, sessionId, userId, admit) }
    suspend fun assignmentSubmissions(assignmentId: String): AssignmentSubmissionsDto =
        withFreshAccess { api.assignmentSubmissions(it, assignmentId) }
}
