/*
 * Loads one status's viewers into caller state and tags the list with that status id; errors go to
 * the notice state.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.StatusDto
import pe.midanex.app.data.StatusViewDto

internal suspend fun loadStatusViews(
    repository: AuthRepository,
    status: StatusDto,
    statusViewsFor: MutableState<String?>,
    statusViews: MutableState<List<StatusViewDto>>,
    notice: MutableState<String?>
) {
    runCatching { repository.statusViews(status.id) }
        .onSuccess {
            // Updated only on success, so after a failure both states still describe the
            // previously loaded status.
            statusViewsFor.value = status.id
            statusViews.value = it
        }
        .onFailure { notice.value = it.message ?: "No se pudieron cargar los vistos" }
}
