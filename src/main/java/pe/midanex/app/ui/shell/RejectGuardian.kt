/*
 * Rejects a guardian link as a callable suspend action by calling guardianConfirm with false for
 * its linkId, holding busy during the request and then either reloading the dialog data or storing
 * the error text.
 */
package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.GuardianMeDto
import pe.midanex.app.data.GuardianNoticeDto
import pe.midanex.app.data.GuardianPersonDto

// Rechaza el vínculo (guardianConfirm con false) con quien decía ser tutor y
// recarga los datos del diálogo.
internal class RejectGuardian(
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
                // Unlike the confirm and unlink actions, this notice does not use the guardian's
                // name, so a null name needs no fallback.
                notice.value = "Desvinculaste a quien decía ser tu tutor"
                // reload is not handed busy or notice, so this action sets both itself.
                reload(scope, loading, repository, guardianMe, error, notices)
            }
            .onFailure { error.value = it.message ?: "No se pudo desvincular" }
        busy.value = false
    }
}
