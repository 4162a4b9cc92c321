/*
 * Serializable request body that carries a single contact string for a guardian invite.
 */
package pe.midanex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GuardianInviteBody(val contact: String)
