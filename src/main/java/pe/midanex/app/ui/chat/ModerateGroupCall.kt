/*
 * Sends a moderation action for one participant identity in a group call through the repository;
 * any failure shows its message, or a fallback, in notice.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto

internal suspend fun moderateGroupCall(
    repository: AuthRepository,
    call: CallCredentialsDto,
    identity: String,
    action: String,
    notice: MutableState<String?>,
) {
    runCatching {
        repository.groupCallModerate(call.call.id, identity, action)
    }.onFailure { notice.value = it.message ?: "No se pudo moderar la llamada" }
}
