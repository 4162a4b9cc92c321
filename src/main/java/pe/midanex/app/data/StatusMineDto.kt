/*
 * Decodes the has_status and last_status_at JSON keys; missing keys fall back to false and null.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatusMineDto(
    @SerialName("has_status")      val hasStatus: Boolean = false,
    @SerialName("last_status_at")  val lastStatusAt: String? = null,
)
