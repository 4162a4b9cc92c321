/*
 * Returns the repository's list of sessions unchanged, wrapped as a suspend call.
 */
package pe.midanex.app

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SessionDto

class LoadSessionsAction(private val repository: AuthRepository) {
    suspend operator fun invoke(): List<SessionDto> = repository.loadSessions()
}
