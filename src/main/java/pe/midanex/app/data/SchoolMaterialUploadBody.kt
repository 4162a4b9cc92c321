package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ============================================================================
// SCHOOL MATERIAL TYPES
// ============================================================================

@Serializable
data class SchoolMaterialUploadBody(
    @SerialName("content_type") val contentType: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    val title: String,
    val kind: String = "file",
)
