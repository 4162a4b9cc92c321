/*
 * Serializable record of one child's school enrollment, mapping snake_case JSON keys onto Kotlin
 * property names.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only studentId and name are required; absent keys take the defaults, so relation becomes
 * "apoderado".
 */
@Serializable
data class SchoolChildDto(
    @SerialName("student_id") val studentId: String,
    val name: String,
    @SerialName("code_number") val codeNumber: Int = 0,
    @SerialName("school_id") val schoolId: String = "",
    @SerialName("school_name") val schoolName: String = "",
    @SerialName("classroom_name") val classroomName: String = "",
    val relation: String = "apoderado",
)
