package pe.midanex.app.data

import kotlinx.serialization.Serializable

// ============================================================================
// SCHOOL MATERIAL TYPES
// ============================================================================

@Serializable
data class SchoolMaterialLinkBody(
    val title: String,
    val url: String,
)
