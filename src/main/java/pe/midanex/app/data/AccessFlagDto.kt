/*
 * Serializable flag record; missing JSON fields default to disabled with no destination.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AccessFlagDto(
    val id: String,
    val enabled: Boolean = false,
    val destination: String? = null,
)
