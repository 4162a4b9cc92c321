/*
 * Removes an existing guardian link as a callable suspend action, sending the same
 * guardianConfirm(linkId, false) request as RejectGuardian; only the success notice differs,
 * naming the guardian.
 */
package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.GuardianMeDto
import pe.midanex.app.data.GuardianNoticeDto
import pe.midanex.app.data.GuardianPersonDto

// Deshace el vínculo con el tutor indicado (guardianConfirm con false),
// avisando con su nombre, y recarga los datos del diálogo.
internal class UnlinkFromGuardian(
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
        runCatching { repository.guardianConfirm(guardian.linkId, false) }
            .onSuccess {
                // A null name becomes "tu tutor", giving "Te desvinculaste de tu tutor".
                val name = guardian.name ?: "tu tutor"
                // Notice and reload sit on one line, but the notice is set before reload is
                // called.
                notice.value = "Te desvinculaste de $name"; reload(scope, loading, repository, guardianMe, error, notices)
            }
            .onFailure { error.value = it.message ?: "No se pudo desvincular" }
        // busy is cleared after either outcome, because runCatching absorbs the exception from the
        // request.
        busy.value = false
    }
}
