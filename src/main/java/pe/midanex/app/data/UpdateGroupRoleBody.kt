/*
 * Serializable body carrying one required role string for a group update.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateGroupRoleBody(val role: String)
