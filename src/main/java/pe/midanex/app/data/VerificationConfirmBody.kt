package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Confirma un documento de verificación ya subido.
 */
@Serializable
data class VerificationConfirmBody(
    val type: String,
    val key: String,
    @SerialName("content_type") val contentType: String,
    @SerialName("size_bytes") val sizeBytes: Long,
)
