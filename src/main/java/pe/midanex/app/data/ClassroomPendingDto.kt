/*
 * Decodes one classroom's payment totals and its per-student entries from JSON, mapping snake_case
 * keys onto Kotlin properties.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode to an empty string, zero, an
 * empty list or null instead of failing.
 */
@Serializable
data class ClassroomPendingDto(
    @SerialName("classroom_id") val classroomId: String = "",
    @SerialName("classroom_name") val classroomName: String = "",
    @SerialName("expected_minor") val expectedMinor: Long = 0,
    @SerialName("paid_minor") val paidMinor: Long = 0,
    @SerialName("pending_minor") val pendingMinor: Long = 0,
    val students: List<ClassroomPendingEntryDto> = emptyList(),
    @SerialName("my_position") val myPosition: String? = null,
)
