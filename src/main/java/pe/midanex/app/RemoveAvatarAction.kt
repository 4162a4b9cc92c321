/*
 * Asks the repository to remove the avatar; nothing is returned to the caller.
 */
package pe.midanex.app

import pe.midanex.app.data.AuthRepository

class RemoveAvatarAction(private val repository: AuthRepository) {
    suspend operator fun invoke() {
        repository.removeAvatar()
    }
}
