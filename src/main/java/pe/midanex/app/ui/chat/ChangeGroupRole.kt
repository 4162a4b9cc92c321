/*
 * Asks the repository to set one user's role in a group call. If the request fails, it shows the
 * error message, or a fixed fallback, through the shared notice state.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto

internal suspend fun changeGroupRole(
    repository: AuthRepository,
    call: CallCredentialsDto,
    userId: String,
    role: String,
    notice: MutableState<String?>,
) {
    // Success changes no local state and leaves any earlier notice unchanged.
    runCatching {
        repository.groupCallRole(call.call.id, userId, role)
    }.onFailure { e ->
        notice.value = e.message ?: "No se pudo cambiar el rol"
    }
}
