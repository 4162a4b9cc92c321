/*
 * Loads one status's comments into caller-owned state, and catches failures so they appear through
 * the notice state instead of propagating.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.StatusCommentDto
import pe.midanex.app.data.StatusDto

internal suspend fun loadStatusComments(
    repository: AuthRepository,
    status: StatusDto,
    statusComments: MutableState<List<StatusCommentDto>>,
    notice: MutableState<String?>
) {
    runCatching { repository.statusComments(status.id) }
        .onSuccess { statusComments.value = it }
        .onFailure { notice.value = it.message ?: "No se pudieron cargar los comentarios" }
}
