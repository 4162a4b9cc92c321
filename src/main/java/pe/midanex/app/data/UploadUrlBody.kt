/*
 * JSON request body carrying a file's content type and byte size under snake_case keys; kind
 * defaults to avatar.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadUrlBody(
    @SerialName("content_type") val contentType: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    val kind: String = "avatar",
)
