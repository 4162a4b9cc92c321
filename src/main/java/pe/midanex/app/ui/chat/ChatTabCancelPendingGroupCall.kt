/*
 * Asks the repository to leave the pending call by its id, and discards any failure or result.
 */
package pe.midanex.app.ui.chat

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.GroupCallJoinDto

internal suspend fun cancelPendingGroupCall(repository: AuthRepository, pending: GroupCallJoinDto) {
    repository.runCatching {
        groupCallLeave(pending.call.id)
    }
}
