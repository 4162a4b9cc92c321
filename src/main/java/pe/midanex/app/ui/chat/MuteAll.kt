/*
 * Asks the repository to mute everyone in the group call identified by call.call.id, and reports
 * only failures through the notice state.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto

internal suspend fun muteAll(
    repository: AuthRepository,
    call: CallCredentialsDto,
    notice: MutableState<String?>,
) {
    // runCatching turns any thrown exception into a notice instead of letting it reach the caller.
    runCatching {
        repository.groupCallMuteAll(call.call.id)
    }.onFailure { e ->
        notice.value = e.message ?: "No se pudo silenciar"
    }
}
