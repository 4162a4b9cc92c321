/*
 * Accepts a pending guardian link through the repository and reports the result through Compose
 * state holders. Success sets a notice and calls reload with the shared state, while failure sets
 * only the error text. The busy flag stays true for the whole call.
 */
package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.GuardianMeDto
import pe.midanex.app.data.GuardianNoticeDto
import pe.midanex.app.data.GuardianPersonDto

internal suspend fun acceptGuardianLink(
    busy: MutableState<Boolean>,
    repository: AuthRepository,
    linkId: String,
    request: GuardianPersonDto,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    data: MutableState<GuardianMeDto?>,
    error: MutableState<String?>,
    notices: MutableState<List<GuardianNoticeDto>>,
) {
    busy.value = true
    // The first parameter keeps its default value.
    runCatching { repository.guardianAccept(linkId = linkId) }
        .onSuccess {
            // A null name falls back to the generic phrase, so the notice never shows the word
            // null.
            notice.value = "Vinculado con ${request.name ?: "el menor"}"
            reload(scope, loading, repository, data, error, notices)
        }
        .onFailure { e -> error.value = e.message ?: "No se pudo aceptar" }
    busy.value = false
}
