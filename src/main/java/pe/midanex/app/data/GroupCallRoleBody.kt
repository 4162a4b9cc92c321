/*
 * Wraps one role string for kotlinx serialization, with no other fields.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

/**
 * With no default, decoding fails when the role field is missing.
 */
@Serializable
data class GroupCallRoleBody(val role: String)
