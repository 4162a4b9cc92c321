/*
 * Request body for starting a class session on one course, with an optional participant cap.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClassSessionStartBody(
    @SerialName("course_id") val courseId: String,
    @SerialName("max_participants") val maxParticipants: Int? = null,
)
