package pe.midanex.app.ui.chat

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CallCredentialsDto

suspend fun endCall(
    repository: AuthRepository,
    session: CallCredentialsDto,
) {
    // Failures from callEnd are swallowed, so callers never see an error and teardown can proceed.
    runCatching { repository.callEnd(session.call.id) }
}
