/*
 * Describes one person in a class waiting list, decoded from snake_case keys.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * joinedAt is the only nullable field and stays null when its key is absent.
 */
@Serializable
data class ClassWaitingRowDto(
    @SerialName("user_id") val userId: String = "",
    @SerialName("name") val name: String = "",
    @SerialName("joined_at") val joinedAt: String? = null,
    @SerialName("waiting_minutes") val waitingMinutes: Int = 0,
)
