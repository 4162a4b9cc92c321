/*
 * Carries a classroom reminder result, decoded with kotlinx.serialization, that wraps the reminder
 * with optional follow-up details.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only reminder is required, and absent keys fall back to the declared defaults.
 */
@Serializable
data class ClassroomReminderResultDto(
    val reminder: ClassroomReminderDto,
    val message: String = "",
    @SerialName("direct_conversation_id") val directConversationId: String? = null,
    @SerialName("next_allowed_at") val nextAllowedAt: String? = null,
    val notice: String = "Solo el total al grupo del aula; el detalle de cada familia va por chat directo",
)
