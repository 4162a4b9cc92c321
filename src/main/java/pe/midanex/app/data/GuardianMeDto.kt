/*
 * Declares a serializable data type for guardian account state, combining a policy, the guardian,
 * linked minors and pending people.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode to null, "full", empty lists or false;
 * minorDetails reads the "minor_details" key.
 */
@Serializable
data class GuardianMeDto(
    val status: String? = null,
    val tier: String = "full",
    val policy: GuardianPolicyDto? = null,
    val minors: List<String> = emptyList(),
    val guardian: GuardianPersonDto? = null,
    @SerialName("minor_details") val minorDetails: List<GuardianPersonDto> = emptyList(),
    val pending: List<GuardianPersonDto> = emptyList(),
    val minor: Boolean = false,
    val confirmed: Boolean = false,
)
