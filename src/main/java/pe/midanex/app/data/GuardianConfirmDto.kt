/*
 * Serializable model with a single confirmed flag that must be present when decoding.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GuardianConfirmDto(
    val confirmed: Boolean
)
