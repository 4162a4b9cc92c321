/*
 * Serializable record pairing a document key with its upload URL, expiry and content type.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoded, JSON lacking expires_in or content_type gets 600 and image/jpeg from the defaults.
 */
@Serializable
data class SchoolDocumentUploadDto(
    val key: String,
    @SerialName("upload_url") val uploadUrl: String,
    @SerialName("expires_in") val expiresIn: Int = 600,
    @SerialName("content_type") val contentType: String = "image/jpeg",
)
