/*
 * Closes the guardian link with the given minor, using the minor's user id. On success it sets a
 * confirmation notice and calls reload. On failure it stores the exception message or a fixed
 * fallback.
 */
package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.GuardianMeDto
import pe.midanex.app.data.GuardianNoticeDto
import pe.midanex.app.data.GuardianPersonDto

internal suspend fun revokeGuardianLink(
    busy: MutableState<Boolean>,
    repository: AuthRepository,
    minor: GuardianPersonDto,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    data: MutableState<GuardianMeDto?>,
    error: MutableState<String?>,
    notices: MutableState<List<GuardianNoticeDto>>,
) {
    busy.value = true
    runCatching { repository.guardianRevoke(minor.userId) }
        .onSuccess {
            notice.value = "Vínculo cerrado con ${minor.name ?: "el menor"}"
            reload(scope, loading, repository, data, error, notices)
        }
        .onFailure { e -> error.value = e.message ?: "No se pudo revocar" }
    // This runs after either branch, since runCatching captures the exception instead of throwing
    // it.
    busy.value = false
}
