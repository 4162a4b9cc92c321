/*
 * Revokes the session with the given id by delegating to the repository.
 */
package pe.midanex.app

import pe.midanex.app.data.AuthRepository

class RevokeSessionAction(private val repository: AuthRepository) {
    suspend operator fun invoke(id: String) {
        repository.revokeSession(id)
    }
}
