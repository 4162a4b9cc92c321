/*
 * Serializable token response that maps snake_case JSON keys to the access and refresh tokens,
 * expiry and user.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenPairDto(
    @SerialName("access_token")  val accessToken:  String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in")    val expiresIn:    Int,
    val user: UserDto,
)
