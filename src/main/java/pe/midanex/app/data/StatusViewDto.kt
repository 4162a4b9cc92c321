/*
 * Serializable pair of a ChatPeerDto user and its viewed_at text.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key viewed_at fills viewedAt, kept as an unparsed string.
 */
@Serializable
data class StatusViewDto(
    val user: ChatPeerDto,
    @SerialName("viewed_at") val viewedAt: String,
)
