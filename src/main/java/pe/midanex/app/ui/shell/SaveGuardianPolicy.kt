/*
 * Saves an updated guardian policy for one minor, keyed by the minor's user id. The busy flag is
 * set before the call and cleared afterward. Success shows a fixed notice and calls reload with
 * the same state holders. Failure does not touch data and only sets the error text.
 */
package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.GuardianMeDto
import pe.midanex.app.data.GuardianNoticeDto
import pe.midanex.app.data.GuardianPersonDto
import pe.midanex.app.data.GuardianPolicyDto

internal suspend fun saveGuardianPolicy(
    busy: MutableState<Boolean>,
    repository: AuthRepository,
    minor: GuardianPersonDto,
    updated: GuardianPolicyDto,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    data: MutableState<GuardianMeDto?>,
    error: MutableState<String?>,
    notices: MutableState<List<GuardianNoticeDto>>,
) {
    busy.value = true
    runCatching { repository.guardianPolicy(minor.userId, updated) }
        .onSuccess {
            notice.value = "Preferencias guardadas"
            reload(scope, loading, repository, data, error, notices)
        }
        .onFailure { e -> error.value = e.message ?: "No se pudo guardar" }
    busy.value = false
}
