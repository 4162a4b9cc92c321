package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for creating a verification.
 * consentVersion defaults to 2026-11.
 */
@Serializable
data class CreateVerificationBody(
    val consent: Boolean = true,
    @SerialName("consent_version") val consentVersion: String = "2026-11",
)
