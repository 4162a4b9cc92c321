/*
 * Models a scan invitation decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; absent keys default to empty strings, status "pending", or null.
 */
@Serializable
data class ScanInvitationDto(
    val id: String,
    @SerialName("school_id") val schoolId: String = "",
    @SerialName("school_name") val schoolName: String = "",
    val label: String = "",
    val status: String = "pending",
    @SerialName("invited_at") val invitedAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
