package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Acepta un vínculo por código o por id de vínculo; either may be null.
 */
@Serializable
data class GuardianAcceptBody(
    val code: String? = null,
    @SerialName("link_id") val linkId: String? = null,
)
