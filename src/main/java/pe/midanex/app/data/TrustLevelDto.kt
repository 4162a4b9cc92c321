/*
 * Serializable holder for a trust level; a missing level decodes as "none".
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TrustLevelDto(
    val level: String = "none",
)
