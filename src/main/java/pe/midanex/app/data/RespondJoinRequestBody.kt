/*
 * Serializable holder for one action string; no allowed values are checked.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RespondJoinRequestBody(val action: String)
