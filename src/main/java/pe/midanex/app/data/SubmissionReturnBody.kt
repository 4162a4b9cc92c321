/*
 * Serializable payload carrying a single required reason string.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SubmissionReturnBody(
    val reason: String,
)
