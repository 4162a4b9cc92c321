/*
 * Serializable request body that carries a user ID under the JSON key user_id.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransferGroupBody(
    @SerialName("user_id") val userId: String,
)
