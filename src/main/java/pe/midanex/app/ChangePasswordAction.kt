/*
 * Forwards the current and new password to the repository's password change call.
 */
package pe.midanex.app

import pe.midanex.app.data.AuthRepository

class ChangePasswordAction(private val repository: AuthRepository) {
    suspend operator fun invoke(current: String, next: String) {
        repository.changePassword(current, next)
    }
}
