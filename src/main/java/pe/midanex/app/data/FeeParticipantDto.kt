/*
 * Pairs one student's id and name, read from the snake_case JSON keys; an absent key becomes an
 * empty string.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeeParticipantDto(
    @SerialName("student_id") val studentId: String = "",
    @SerialName("student_name") val studentName: String = "",
)
