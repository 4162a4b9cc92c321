package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Solicitud de verificación de identidad. status is "draft", "pending", "approved",
 * "rejected" or "needs_more_info".
 */
@Serializable
data class VerificationDto(
    val status: String? = null,
    @SerialName("rejection_reason") val rejectionReason: String? = null,
    val documents: List<VerificationDocumentDto> = emptyList(),
)
