/*
 * Wraps a list of student ids, serialized under the student_ids key and empty by default.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeeParticipantsBody(
    @SerialName("student_ids") val studentIds: List<String> = emptyList(),
)
