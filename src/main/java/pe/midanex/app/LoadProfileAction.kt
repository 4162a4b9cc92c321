/*
 * Returns the profile the repository loads, as a UserDto, adding no processing of its own.
 */
package pe.midanex.app

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.UserDto

class LoadProfileAction(private val repository: AuthRepository) {
    suspend operator fun invoke(): UserDto = repository.loadProfile()
}
