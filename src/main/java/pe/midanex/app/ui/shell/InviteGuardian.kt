/*
 * Sends a guardian invite for the typed contact and stores the share code that comes back. It then
 * picks a notice text by whether the guardian already has an account and calls reload with the
 * shared guardian state. Failures set only the error text, and busy is cleared after either
 * outcome because runCatching does not rethrow.
 */
package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.GuardianMeDto
import pe.midanex.app.data.GuardianNoticeDto

internal suspend fun inviteGuardian(
    busy: MutableState<Boolean>,
    repository: AuthRepository,
    contact: MutableState<String>,
    shareCode: MutableState<String?>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    data: MutableState<GuardianMeDto?>,
    error: MutableState<String?>,
    notices: MutableState<List<GuardianNoticeDto>>,
) {
    busy.value = true
    runCatching {
        // Spaces around the contact are trimmed before it is sent.
        repository.guardianInvite(contact.value.trim())
    }.onSuccess { r ->
        shareCode.value = r.shareCode ?: r.devCode
        notice.value = if (r.guardianRegistered) {
            "Le avisamos a tu tutor. Dile el código en persona para que lo escriba en su cuenta."
        } else {
            "Compártele el código a tu tutor en persona: lo escribe en “Mis hijos/representados”."
        }
        reload(scope, loading, repository, data, error, notices)
    }.onFailure { e -> error.value = e.message ?: "No se pudo invitar" }
    busy.value = false
}
