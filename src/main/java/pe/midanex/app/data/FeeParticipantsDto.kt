/*
 * Carries a fee id with its participants, both as a plain id list and as FeeParticipantDto
 * entries; each field falls back to its default when missing.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeeParticipantsDto(
    @SerialName("fee_id") val feeId: String = "",
    @SerialName("participant_ids") val participantIds: List<String> = emptyList(),
    val participants: List<FeeParticipantDto> = emptyList(),
)
