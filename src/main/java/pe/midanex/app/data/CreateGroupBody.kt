/*
 * Request body carrying a title, member ids under member_ids, and an optional description.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class CreateGroupBody(
    val title: String,
    @SerialName("member_ids") val memberIds: List<String>,
    val description: String? = null,
)
