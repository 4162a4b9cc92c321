/*
 * Serializable upload request body whose contentType and sizeBytes fields map to snake_case JSON
 * keys; kind defaults to ruc_file.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SchoolDocumentUploadBody(
    @SerialName("content_type") val contentType: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    val kind: String = "ruc_file",
)
