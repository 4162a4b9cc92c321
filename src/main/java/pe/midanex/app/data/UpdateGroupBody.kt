package pe.midanex.app.data

import kotlinx.serialization.Serializable

// ── Groups ──
@Serializable
data class UpdateGroupBody(
    val title: String? = null,
    val description: String? = null,
)
