/*
 * Summarizes a contact's status state; when keys are absent from the JSON, hasStatus and unseen
 * decode as false and lastStatusAt as null.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatusContactDto(
    val user: ChatPeerDto,
    @SerialName("has_status") val hasStatus: Boolean = false,
    val unseen: Boolean = false,
    @SerialName("last_status_at") val lastStatusAt: String? = null,
)
