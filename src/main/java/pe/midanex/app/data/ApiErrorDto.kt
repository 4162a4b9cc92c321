/*
 * Wraps one ApiErrorDetailDto under an error key, so serialized JSON nests the detail object.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorDto(
    val error: ApiErrorDetailDto
)
