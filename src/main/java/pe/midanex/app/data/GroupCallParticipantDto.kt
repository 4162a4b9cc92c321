package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/* ------------------------------ group calls ------------------------------- */

@Serializable
data class GroupCallParticipantDto(
    val user: ChatPeerDto,
    val role: String = "member",
    val state: String = "admitted",
    @SerialName("hand_raised") val handRaised: Boolean = false,
    @SerialName("joined_at") val joinedAt: String? = null,
)
