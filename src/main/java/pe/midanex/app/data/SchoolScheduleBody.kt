/*
 * Holds a school schedule request that kotlinx.serialization turns into JSON, using snake_case
 * keys for the classroom ids and the three times.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If not given, classroomIds is empty, level is null and weekdays is 1 to 5; the entry, exit and
 * late-after times have no default.
 */
@Serializable
data class SchoolScheduleBody(
    @SerialName("classroom_ids") val classroomIds: List<String> = emptyList(),
    val level: String? = null,
    val weekdays: List<Int> = listOf(1, 2, 3, 4, 5),
    @SerialName("entry_time") val entryTime: String,
    @SerialName("exit_time") val exitTime: String,
    @SerialName("late_after") val lateAfter: String,
)
