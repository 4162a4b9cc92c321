/*
 * Serializable count of incoming items; a missing field decodes as 0.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RequestCountDto(
    val incoming: Int = 0
)
