/*
 * Request body listing user IDs, serialized under the JSON key "user_ids".
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddGroupMembersBody(
    @SerialName("user_ids") val userIds: List<String>,
)
