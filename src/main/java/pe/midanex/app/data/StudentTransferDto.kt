/*
 * Holds one student transfer record as read from or written to JSON with kotlinx.serialization,
 * mapping snake_case keys onto Kotlin properties.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding, since every other property has a default: a missing
 * status becomes "issued", missing numbers become 0, missing timestamps and redemption fields
 * become null, and payload becomes an empty TransferPayloadDto.
 */
@Serializable
data class StudentTransferDto(
    val id: String,
    @SerialName("student_id") val studentId: String = "",
    @SerialName("student_code") val studentCode: String = "",
    val code: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
    @SerialName("days_left") val daysLeft: Int = 0,
    val status: String = "issued",
    @SerialName("issued_by_name") val issuedByName: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("redeemed_at") val redeemedAt: String? = null,
    @SerialName("redeemed_by_school") val redeemedBySchool: String? = null,
    @SerialName("redeemed_student_id") val redeemedStudentId: String? = null,
    val payload: TransferPayloadDto = TransferPayloadDto(),
    @SerialName("csv_url") val csvUrl: String? = null,
    val notice: String = "Constancia mínima: sin notas, sin cursos y sin apoderados",
)
