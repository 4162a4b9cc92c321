/*
 * Models a school owner decoded from JSON; only user_id is required, and name and role have
 * defaults.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SchoolOwnerDto(
    @SerialName("user_id") val userId: String,
    val name: String = "",
    val role: String = "owner",
)
