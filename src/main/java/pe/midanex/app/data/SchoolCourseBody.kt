/*
 * Serializable body carrying a course name and an optional teacher user id.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SchoolCourseBody(
    val name: String,
    @SerialName("teacher_user_id") val teacherUserId: String? = null,
)
