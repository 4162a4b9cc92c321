package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Un grupo escolar con sus datos de colegio. */
@Serializable
data class SchoolGroupDto(
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("school_kind") val schoolKind: String = "",
    val title: String = "",
    @SerialName("school_id") val schoolId: String? = null,
    @SerialName("classroom_name") val classroomName: String? = null,
    val members: Int = 0,
    @SerialName("who_can_post") val whoCanPost: String = "all",
    @SerialName("my_role") val myRole: String? = null,
)
