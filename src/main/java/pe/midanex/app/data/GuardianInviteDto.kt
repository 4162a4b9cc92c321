/*
 * Serializable guardian invite record decoded from JSON, with snake_case keys mapped onto the
 * property names.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; a missing guardian_registered decodes as false and any other absent key as
 * null.
 */
@Serializable
data class GuardianInviteDto(
    val id: String,
    @SerialName("dev_code") val devCode: String? = null,
    /** Código para copiar/compartir. */
    @SerialName("share_code") val shareCode: String? = null,
    @SerialName("guardian_registered") val guardianRegistered: Boolean = false,
    val delivery: String? = null,
)
