package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Pide la URL de subida de un documento de verificación.
 */
@Serializable
data class VerificationUploadBody(
    val type: String,
    @SerialName("content_type") val contentType: String,
    @SerialName("size_bytes") val sizeBytes: Long,
)
