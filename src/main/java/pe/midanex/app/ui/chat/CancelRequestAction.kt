/*
 * Gives a no-argument callback that launches cancelRequest in the given scope, so the caller never
 * suspends; each invocation starts a separate coroutine.
 */
package pe.midanex.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ChatRequestDto

internal fun CancelRequestAction(scope: CoroutineScope, repository: AuthRepository, request: ChatRequestDto, onChanged: (String) -> Unit):
    () -> Unit = { scope.launch { cancelRequest(repository, request, onChanged) } }
