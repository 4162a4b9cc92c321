/*
 * Serializable payload with a required level, plus grade numbers and section strings that fall
 * back to empty lists when absent.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SchoolClassroomBulkBody(
    val level: String,
    val grades: List<Int> = emptyList(),
    val sections: List<String> = emptyList(),
)
