package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * URL de subida de un documento y la key con que se confirma.
 */
@Serializable
data class VerificationUploadDto(
    val key: String,
    @SerialName("upload_url") val uploadUrl: String,
)
