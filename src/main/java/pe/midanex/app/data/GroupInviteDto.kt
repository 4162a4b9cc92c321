package pe.midanex.app.data

import kotlinx.serialization.Serializable

/**
 * Código de invitación a un grupo.
 */
@Serializable
data class GroupInviteDto(
    val id: String,
    val code: String,
)
