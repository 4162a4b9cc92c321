/*
 * Serializable body whose scope defaults to "group" and whose student_id is null unless set.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClassroomReminderBody(
    val scope: String = "group",
    @SerialName("student_id") val studentId: String? = null,
)
