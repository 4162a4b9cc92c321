/*
 * Kotlinx-serializable record pairing a CallDto with url, token and identity strings.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CallCredentialsDto(
    val call: CallDto,
    val url: String,
    val token: String,
    val identity: String
)
