/*
 * Serializable body with one optional weekStart value, which is serialized under the name
 * week_start.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class BapeGenerateBody(
    @SerialName("week_start") val weekStart: String? = null,
)
