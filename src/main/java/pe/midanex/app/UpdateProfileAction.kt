/*
 * Passes six profile fields to the repository and returns the updated UserDto it yields: the two
 * names, a start date and three social links.
 */
package pe.midanex.app

import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.UserDto

class UpdateProfileAction(private val repository: AuthRepository) {
    suspend operator fun invoke(
        firstName: String,
        lastName: String,
        startDate: String,
        goodreadsUrl: String,
        instagramUrl: String,
        tiktokUrl: String
    ): UserDto {
        // The arguments are positional, so their order must match the repository's parameter
        // order.
        return repository.updateProfile(
            firstName,
            lastName,
            startDate,
            goodreadsUrl,
            instagramUrl,
            tiktokUrl
        )
    }
}
