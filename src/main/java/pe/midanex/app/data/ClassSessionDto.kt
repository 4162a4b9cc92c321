/*
 * Describes one class session as a kotlinx-serialization record that maps snake_case JSON keys
 * onto properties; only id is required, and absent keys fall back to defaults such as status
 * "live" and a 30-participant cap.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The nullable fields can hold an explicit JSON null, while the non-null strings only default when
 * their key is absent.
 */
@Serializable
data class ClassSessionDto(
    val id: String,
    @SerialName("course_id") val courseId: String = "",
    @SerialName("course_name") val courseName: String = "",
    @SerialName("classroom_name") val classroomName: String? = null,
    @SerialName("host_user_id") val hostUserId: String = "",
    @SerialName("host_name") val hostName: String? = null,
    @SerialName("call_id") val callId: String = "",
    @SerialName("room_name") val roomName: String = "",
    val status: String = "live",
    @SerialName("max_participants") val maxParticipants: Int = 30,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("attendance_count") val attendanceCount: Int = 0,
)
