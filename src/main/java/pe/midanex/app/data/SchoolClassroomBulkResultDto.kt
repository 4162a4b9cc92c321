/*
 * Serializable result with two classroom lists and a list of skipped strings; any field missing
 * from the input decodes as an empty list.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SchoolClassroomBulkResultDto(
    val created: List<SchoolClassroomDto> = emptyList(),
    val skipped: List<String> = emptyList(),
    val classrooms: List<SchoolClassroomDto> = emptyList(),
)
