/*
 * Request body carrying one peer user id, serialized under the key peer_user_id.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class CreateConversationBody(@SerialName("peer_user_id") val peerUserId: String)
