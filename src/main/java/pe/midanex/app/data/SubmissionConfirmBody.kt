/*
 * Carries a student id and media key, with optional file name and note.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps these properties to snake_case JSON keys.
 */
@Serializable
data class SubmissionConfirmBody(
    @SerialName("student_id") val studentId: String,
    @SerialName("media_key") val mediaKey: String,
    @SerialName("file_name") val fileName: String? = null,
    val note: String? = null,
)
