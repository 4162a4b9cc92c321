/*
 * Kotlinx-serializable pair of status and tier strings; decoding needs both, since neither has a
 * default.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GuardianAcceptDto(
    val status: String,
    val tier: String
)
