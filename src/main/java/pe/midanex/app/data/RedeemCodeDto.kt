package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Resultado de canjear un código; role is "guardian" or "student".
 */
@Serializable
data class RedeemCodeDto(
    val role: String,
    @SerialName("student_name") val studentName: String? = null,
    @SerialName("classroom_name") val classroomName: String? = null,
    @SerialName("school_name") val schoolName: String? = null,
)
