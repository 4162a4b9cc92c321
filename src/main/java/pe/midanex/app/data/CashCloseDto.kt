/*
 * Holds one cash close record as a serializable value, decoded from and encoded to JSON, with
 * SerialName mapping the snake_case keys onto camelCase properties.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so a payload missing any other key still decodes with empty strings,
 * zero totals, "pending" status, false canSign, null signer, closedAt, createdAt, myPosition and
 * pdfUrl, and an empty pendingRows list. With a default Json setup, an explicit null for a
 * non-nullable property fails rather than falling back to its default.
 */
@Serializable
data class CashCloseDto(
    val id: String,
    @SerialName("classroom_id") val classroomId: String = "",
    @SerialName("classroom_name") val classroomName: String = "",
    val title: String = "",
    @SerialName("from_date") val fromDate: String = "",
    @SerialName("to_date") val toDate: String = "",
    val status: String = "pending",
    @SerialName("proposed_by") val proposedBy: String = "",
    @SerialName("proposed_by_name") val proposedByName: String = "",
    @SerialName("proposed_position") val proposedPosition: String = "",
    @SerialName("signed_by") val signedBy: String? = null,
    @SerialName("signed_by_name") val signedByName: String? = null,
    @SerialName("signed_position") val signedPosition: String? = null,
    @SerialName("total_income_minor") val totalIncomeMinor: Long = 0,
    @SerialName("total_expense_minor") val totalExpenseMinor: Long = 0,
    @SerialName("balance_minor") val balanceMinor: Long = 0,
    @SerialName("pending_minor") val pendingMinor: Long = 0,
    @SerialName("pending_students") val pendingStudents: Int = 0,
    @SerialName("closed_at") val closedAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("my_position") val myPosition: String? = null,
    @SerialName("can_sign") val canSign: Boolean = false,
    @SerialName("pdf_url") val pdfUrl: String? = null,
    @SerialName("pending_rows") val pendingRows: List<CashClosePendingDto> = emptyList(),
)
