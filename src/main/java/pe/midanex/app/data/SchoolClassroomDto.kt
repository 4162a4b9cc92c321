package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Un salón de la escuela. */
@Serializable
data class SchoolClassroomDto(
    val id: String,
    val level: String = "",
    val grade: Int = 0,
    val section: String = "",
    val name: String = "",
    @SerialName("tutor_name") val tutorName: String? = null,
    val status: String = "active",
)
