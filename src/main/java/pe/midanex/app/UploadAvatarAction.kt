/*
 * Uploads raw avatar bytes through the repository and returns the string it gives back.
 */
package pe.midanex.app

import pe.midanex.app.data.AuthRepository

class UploadAvatarAction(private val repository: AuthRepository) {
    suspend operator fun invoke(bytes: ByteArray): String {
        return repository.uploadAvatar(bytes)
    }
}
