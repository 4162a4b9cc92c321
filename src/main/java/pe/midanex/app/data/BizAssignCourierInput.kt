/*
 * Serializable payload carrying one courier user id under the JSON key courier_user_id.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BizAssignCourierInput(@SerialName("courier_user_id") val courierUserId: String)
