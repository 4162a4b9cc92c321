/*
 * Serializable wrapper around one optional call, which is null when no call is present.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CallActiveDto(
    val call: CallDto? = null,
)
