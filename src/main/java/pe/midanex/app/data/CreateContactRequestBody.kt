/*
 * Request body carrying one user id, serialized under the key target_user_id.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class CreateContactRequestBody(@SerialName("target_user_id") val targetUserId: String)
