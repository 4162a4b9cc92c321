/*
 * Holds an error's code and message, both required since neither has a default; ApiErrorDto nests
 * it.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorDetailDto(
    val code: String,
    val message: String
)
