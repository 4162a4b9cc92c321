/*
 * Serializable body naming a classroom by level, grade and section; every field is required.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SchoolClassroomBody(
    val level: String,
    val grade: Int,
    val section: String,
)
