/*
 * Holds one school material decoded from JSON; missing fields take their defaults.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key created_at maps to createdAt, and kind defaults to link when absent.
 */
@Serializable
data class SchoolMaterialDto(
    val id: String,
    val kind: String = "link",
    val title: String = "",
    val url: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
