/*
 * Serializable invite payload with snake_case JSON keys, defaulting to 168 hours (one week) and 25
 * uses.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupInviteBody(
    @SerialName("expires_in_hours") val expiresInHours: Int = 168,
    @SerialName("max_uses") val maxUses: Int = 25
)
