package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cuota de un estudiante con su estado de pago. Los montos van en unidades menores.
 */
@Serializable
data class StudentFeeDto(
    @SerialName("student_id") val studentId: String = "",
    @SerialName("student_name") val studentName: String = "",
    @SerialName("classroom_name") val classroomName: String = "",
    @SerialName("fee_id") val feeId: String = "",
    val concept: String = "",
    val kind: String = "monthly",
    @SerialName("amount_minor") val amountMinor: Int = 0,
    @SerialName("due_date") val dueDate: String? = null,
    val status: String = "pending",
    @SerialName("payment_id") val paymentId: String? = null,
    @SerialName("payment_method") val paymentMethod: String? = null,
    val origin: String = "school",
    @SerialName("paid_minor") val paidMinor: Long = 0L,
    @SerialName("pending_minor") val pendingMinor: Long = 0L,
)
