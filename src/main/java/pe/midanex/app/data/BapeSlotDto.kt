/*
 * Holds one slot record decoded from JSON, with snake_case keys mapped to camelCase properties.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other missing key takes its default, so status becomes "pending".
 */
@Serializable
data class BapeSlotDto(
    val id: String,
    val date: String = "",
    val weekday: String = "",
    val position: Int = 0,
    @SerialName("guardian_name") val guardianName: String = "",
    @SerialName("student_name") val studentName: String = "",
    val status: String = "pending",
    @SerialName("skip_reason") val skipReason: String? = null,
    @SerialName("can_skip") val canSkip: Boolean = false,
)
