/*
 * Holds one school course record decoded by kotlinx.serialization, with snake_case JSON keys
 * mapped to Kotlin property names.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; a missing field takes its default, such as status
 * "active" or zero counts.
 */
@Serializable
data class SchoolCourseDto(
    val id: String,
    @SerialName("classroom_id") val classroomId: String = "",
    @SerialName("classroom_name") val classroomName: String? = null,
    val name: String = "",
    @SerialName("teacher_name") val teacherName: String? = null,
    val status: String = "active",
    @SerialName("materials_count") val materialsCount: Int = 0,
    @SerialName("assignments_count") val assignmentsCount: Int = 0,
    @SerialName("conversation_id") val conversationId: String? = null,
)
