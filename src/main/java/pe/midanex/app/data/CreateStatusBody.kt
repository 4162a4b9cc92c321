/*
 * Serializable status payload with snake_case JSON keys, where kind defaults to "text" and every
 * other field is nullable and defaults to null. Media width, height and duration are integers,
 * with duration in milliseconds.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateStatusBody(
    @SerialName("kind") val kind: String = "text",
    @SerialName("body") val body: String? = null,
    @SerialName("background_color") val backgroundColor: String? = null,
    @SerialName("media_key") val mediaKey: String? = null,
    @SerialName("media_width") val mediaWidth: Int? = null,
    @SerialName("media_height") val mediaHeight: Int? = null,
    @SerialName("media_duration_ms") val mediaDurationMs: Int? = null
)
