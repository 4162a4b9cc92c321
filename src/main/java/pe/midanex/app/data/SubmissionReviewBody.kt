/*
 * Serializable payload whose only field, comment, is optional and defaults to null.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SubmissionReviewBody(
    val comment: String? = null,
)
