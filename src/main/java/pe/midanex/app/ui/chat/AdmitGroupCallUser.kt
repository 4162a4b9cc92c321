/*
 * Asks the repository to admit a user to a group call, catching any failure and showing its
 * message, or a fallback, through notice.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto

internal suspend fun admitGroupCallUser(
    repository: AuthRepository,
    call: CallCredentialsDto,
    userId: String,
    notice: MutableState<String?>,
) {
    runCatching {
        repository.groupCallAdmit(call.call.id, userId)
    }.onFailure { notice.value = it.message ?: "No se pudo admitir" }
}
