/*
 * Holds one classroom's reminder listing as read from JSON, mapping snake_case keys onto Kotlin
 * properties.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any key is absent; canSendAt and
 * myPosition then stay null.
 */
@Serializable
data class ClassroomReminderListDto(
    @SerialName("classroom_id") val classroomId: String = "",
    @SerialName("classroom_name") val classroomName: String = "",
    @SerialName("pending_minor") val pendingMinor: Long = 0L,
    @SerialName("students_pending") val studentsPending: Int = 0,
    @SerialName("can_send_at") val canSendAt: String? = null,
    val reminders: List<ClassroomReminderDto> = emptyList(),
    @SerialName("my_position") val myPosition: String? = null,
)
