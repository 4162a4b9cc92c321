/*
 * Describes one school as decoded by kotlinx.serialization, with @SerialName mapping snake_case
 * JSON keys onto the Kotlin property names.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name, ruc and status lack defaults, so decoding fails when any of them is missing;
 * absent optional keys become null, zero or an empty list.
 */
@Serializable
data class SchoolDto(
    val id: String,
    val name: String,
    val ruc: String,
    val status: String,
    @SerialName("logo_url") val logoUrl: String? = null,
    val address: String? = null,
    val department: String? = null,
    val province: String? = null,
    val district: String? = null,
    @SerialName("classroom_count") val classroomCount: Int = 0,
    @SerialName("owner_count") val ownerCount: Int = 0,
    @SerialName("my_role") val myRole: String? = null,
    @SerialName("reject_reason") val rejectReason: String? = null,
    val owners: List<SchoolOwnerDto> = emptyList(),
    val documents: List<SchoolDocumentDto> = emptyList(),
    val classrooms: List<SchoolClassroomDto> = emptyList(),
)
