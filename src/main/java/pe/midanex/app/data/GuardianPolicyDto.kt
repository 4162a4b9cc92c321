/*
 * Holds guardian policy flags serialized under snake_case JSON keys.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from decoded JSON fall back to safe mode on and all three allow flags off.
 */
@Serializable
data class GuardianPolicyDto(
    @SerialName("safe_mode") val safeMode: Boolean = true,
    @SerialName("allow_new_contacts") val allowNewContacts: Boolean = false,
    @SerialName("allow_status") val allowStatus: Boolean = false,
    @SerialName("allow_calls") val allowCalls: Boolean = false,
)
