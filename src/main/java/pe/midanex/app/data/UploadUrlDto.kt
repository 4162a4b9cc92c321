/*
 * Snake_case JSON reply with a key and upload URL; absent expires_in decodes as 300, and other
 * absent fields use their defaults.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadUrlDto(
    val key: String,
    @SerialName("upload_url") val uploadUrl: String,
    @SerialName("expires_in") val expiresIn: Int = 300,
    @SerialName("content_type") val contentType: String = "",
    @SerialName("public_url") val publicUrl: String = "",
)
