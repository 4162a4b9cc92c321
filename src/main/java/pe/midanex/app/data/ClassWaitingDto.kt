/*
 * Holds one class session's waiting-list snapshot, decoded by kotlinx.serialization from
 * snake_case keys, with each waiting person as a ClassWaitingRowDto in rows.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to empty strings, zero, false or an empty list.
 */
@Serializable
data class ClassWaitingDto(
    @SerialName("session_id") val sessionId: String = "",
    @SerialName("course_id") val courseId: String = "",
    @SerialName("status") val status: String = "",
    @SerialName("waiting") val waiting: Int = 0,
    @SerialName("rows") val rows: List<ClassWaitingRowDto> = emptyList(),
    @SerialName("can_admit") val canAdmit: Boolean = false,
)
