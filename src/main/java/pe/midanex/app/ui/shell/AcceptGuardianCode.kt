/*
 * Sends the link code the user typed to the repository as a callable suspend action, keeping busy
 * set during the request and then either posting a success notice, clearing the code and reloading
 * the dialog data, or storing the error text.
 */
package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.GuardianMeDto
import pe.midanex.app.data.GuardianNoticeDto

// Acepta el código de vínculo escrito por el usuario; si sale bien limpia el
// código y recarga los datos del diálogo.
internal class AcceptGuardianCode(
    private val repository: AuthRepository,
    private val code: MutableState<String>,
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
        // code.value is read when the action runs, not when it is built, so it sends whatever is
        // typed at that moment.
        runCatching { repository.guardianAccept(code.value) }
            .onSuccess {
                notice.value = "Vínculo creado"
                // The code is cleared only on success, so a rejected code stays in the field for
                // correction.
                code.value = ""
                reload(scope, loading, repository, guardianMe, error, notices)
            }
            .onFailure { error.value = it.message ?: "Código inválido" }
        busy.value = false
    }
}
