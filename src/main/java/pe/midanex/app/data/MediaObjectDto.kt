/*
 * Stored media object with key and URL, where size_bytes decodes as 0 when absent.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaObjectDto(
    val key: String,
    val url: String,
    @SerialName("size_bytes") val sizeBytes: Long = 0,
)
