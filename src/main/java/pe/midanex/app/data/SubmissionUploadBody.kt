/*
 * Serializable JSON body holding a student id, a content type and a byte size, with snake_case
 * keys mapped to camelCase properties.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without file_name and leaves fileName null.
 */
@Serializable
data class SubmissionUploadBody(
    @SerialName("student_id") val studentId: String,
    @SerialName("content_type") val contentType: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    @SerialName("file_name") val fileName: String? = null,
)
