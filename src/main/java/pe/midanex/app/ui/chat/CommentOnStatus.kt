/*
 * Posts a comment on a status and reports the outcome through the shared notice state, preferring
 * the failure's own message over a fixed fallback.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.StatusDto

internal suspend fun commentOnStatus(
    repository: AuthRepository,
    status: StatusDto,
    body: String,
    notice: MutableState<String?>,
) {
    runCatching {
        repository.statusComment(status.id, body)
    }.onSuccess {
        notice.value = "Comentario enviado"
    }.onFailure {
        notice.value = it.message ?: "No se pudo enviar el comentario"
    }
}
