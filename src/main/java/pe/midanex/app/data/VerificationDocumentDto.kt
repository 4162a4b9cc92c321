package pe.midanex.app.data

import kotlinx.serialization.Serializable

/**
 * Documento subido; type is "dni_front", "dni_back" or "selfie".
 */
@Serializable
data class VerificationDocumentDto(
    val type: String,
)
