package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Solicitud para entrar a un grupo; id is the request id the answer goes to.
 */
@Serializable
data class GroupJoinRequestDto(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String = "",
)
