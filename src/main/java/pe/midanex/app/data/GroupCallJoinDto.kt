/*
 * Models the server's reply to joining a group call for kotlinx.serialization, mapping snake_case
 * keys and filling defaults; credentialsOrNull bundles the three optional connection fields into
 * credentials only when all are present.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys fall back to role "member", 25 participants, required approval and an empty
 * participant list.
 */
@Serializable
data class GroupCallJoinDto(
    val call: CallDto,
    val status: String,
    val url: String? = null,
    val token: String? = null,
    val identity: String? = null,
    @SerialName("my_role") val myRole: String = "member",
    val participants: List<GroupCallParticipantDto> = emptyList(),
    @SerialName("max_participants") val maxParticipants: Int = 25,
    @SerialName("requires_approval") val requiresApproval: Boolean = true,
) {
    /** credenciales usables, o null si falta url, token o identity. */
    fun credentialsOrNull(): CallCredentialsDto? =
        if (url != null && token != null && identity != null)
            /**
             * The null checks smart-cast url, token and identity to non-null for the constructor.
             */
            CallCredentialsDto(call, url, token, identity) else null
}
