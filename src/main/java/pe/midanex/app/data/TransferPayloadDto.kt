/*
 * Decodes a transfer payload from snake_case JSON keys; every field has a default, so absent keys
 * yield empty strings, zero, or a null birth date.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransferPayloadDto(
    @SerialName("first_names") val firstNames: String = "",
    @SerialName("last_names") val lastNames: String = "",
    @SerialName("birth_date") val birthDate: String? = null,
    val grade: Int = 0,
    val section: String = "",
    val year: Int = 0,
)
