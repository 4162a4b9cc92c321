/*
 * Confirms a pending guardian link by its linkId as a callable suspend action: busy is set during
 * the request, success posts a notice naming the guardian and reloads the dialog data, and failure
 * stores the exception message or a fallback.
 */
package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.GuardianMeDto
import pe.midanex.app.data.GuardianNoticeDto
import pe.midanex.app.data.GuardianPersonDto

// Confirma el vínculo con el tutor indicado y recarga los datos del diálogo.
internal class ConfirmGuardian(
    private val repository: AuthRepository,
    private val guardian: GuardianPersonDto,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val guardianMe: MutableState<GuardianMeDto?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val notices: MutableState<List<GuardianNoticeDto>>,
    private val notice: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        busy.value = true
        runCatching { repository.guardianConfirm(guardian.linkId, true) }
            .onSuccess {
                // A null name falls back to a generic phrase, so the notice reads "Confirmaste a
                // tu tutor".
                val name = guardian.name ?: "tu tutor"
                notice.value = "Confirmaste a $name"; reload(scope, loading, repository, guardianMe, error, notices)
            }
            .onFailure { error.value = it.message ?: "No se pudo confirmar" }
        // This runs after either outcome of the request, because runCatching keeps its exception
        // from propagating.
        busy.value = false
    }
}
