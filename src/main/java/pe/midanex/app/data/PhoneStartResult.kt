/*
 * Decodable JSON result with snake_case keys; any absent field falls back to channel "dev",
 * retryAfter 60 and a null devCode.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhoneStartResult(
    val channel: String = "dev",
    @SerialName("retry_after") val retryAfter: Int = 60,
    @SerialName("dev_code") val devCode: String? = null,
)
