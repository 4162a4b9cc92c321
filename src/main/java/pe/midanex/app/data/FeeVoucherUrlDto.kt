/*
 * Deserialized upload key and URL; when the expires_in or content_type fields are absent they fall
 * back to 600 and image/jpeg.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeeVoucherUrlDto(
    val key: String,
    @SerialName("upload_url") val uploadUrl: String,
    @SerialName("expires_in") val expiresIn: Int = 600,
    @SerialName("content_type") val contentType: String = "image/jpeg",
)
