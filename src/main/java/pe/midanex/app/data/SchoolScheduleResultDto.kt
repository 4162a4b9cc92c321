/*
 * Holds a school schedule result that kotlinx.serialization reads from JSON.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing key decodes to a zero count or an empty time.
 */
@Serializable
data class SchoolScheduleResultDto(
    val classrooms: Int = 0,
    val days: Int = 0,
    @SerialName("entry_time") val entryTime: String = "",
    @SerialName("late_after") val lateAfter: String = "",
)
