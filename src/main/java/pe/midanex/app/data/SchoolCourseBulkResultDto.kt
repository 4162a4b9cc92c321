package pe.midanex.app.data

import kotlinx.serialization.Serializable

/**
 * Resultado de crear un curso en varias aulas: created, skipped (already had it) and failed
 * (not of this school). Each list defaults to empty.
 */
@Serializable
data class SchoolCourseBulkResultDto(
    val created: List<SchoolCourseDto> = emptyList(),
    val skipped: List<String> = emptyList(),
    val failed: List<String> = emptyList(),
)
