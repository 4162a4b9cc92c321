/*
 * Holds one comment on a status, decoded by kotlinx.serialization, with the status_id and
 * created_at JSON keys mapped to camelCase properties.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatusCommentDto(
    val id: String,
    @SerialName("status_id") val statusId: String,
    val author: ChatPeerDto,
    val body: String,
    @SerialName("created_at") val createdAt: String,
)
