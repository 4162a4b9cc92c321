package pe.midanex.app.data

import kotlinx.serialization.Serializable

/**
 * Código de invitación a canjear.
 */
@Serializable
data class RedeemCodeBody(
    val code: String,
)
