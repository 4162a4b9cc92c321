/*
 * Asks the repository to raise the user's hand in the group call identified by call.call.id, and
 * reports only failures through the notice state.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto

internal suspend fun raiseHand(
    repository: AuthRepository,
    call: CallCredentialsDto,
    notice: MutableState<String?>,
) {
    // Nothing is returned, so a caller can only see a failure through the notice.
    runCatching {
        repository.groupCallRaiseHand(call.call.id)
    }.onFailure { e ->
        notice.value = e.message ?: "No se pudo levantar la mano"
    }
}
