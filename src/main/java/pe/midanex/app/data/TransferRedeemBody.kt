/*
 * Serializable pair of a code and a classroom id, written as classroom_id; neither has a default,
 * so both must be present when decoding.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransferRedeemBody(
    val code: String,
    @SerialName("classroom_id") val classroomId: String,
)
