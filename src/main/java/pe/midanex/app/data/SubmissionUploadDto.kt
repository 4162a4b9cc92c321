/*
 * Serializable JSON response holding a key and an upload URL, with snake_case keys mapped to
 * camelCase properties.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoded, a missing expires_in becomes 600 and a missing content_type becomes
 * application/pdf.
 */
@Serializable
data class SubmissionUploadDto(
    val key: String,
    @SerialName("upload_url") val uploadUrl: String,
    @SerialName("expires_in") val expiresIn: Int = 600,
    @SerialName("content_type") val contentType: String = "application/pdf",
)
