/*
 * Carries an upload key and URL decoded from JSON, mapping snake_case field names to properties.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SchoolMaterialUploadDto(
    val key: String,
    @SerialName("upload_url") val uploadUrl: String,
    @SerialName("expires_in") val expiresIn: Int = 600,
    @SerialName("content_type") val contentType: String = "image/jpeg",
)
