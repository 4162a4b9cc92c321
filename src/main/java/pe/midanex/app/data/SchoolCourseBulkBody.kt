package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Crear el mismo curso en varios salones. */
@Serializable
data class SchoolCourseBulkBody(
    val name: String,
    @SerialName("classroom_ids") val classroomIds: List<String> = emptyList(),
)
