/*
 * Carries the decoded reply for joining a class session.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing my_role or requires_approval fall back to student and true.
 */
@Serializable
data class ClassSessionJoinDto(
    val session: ClassSessionDto,
    val status: String,
    val url: String? = null,
    val token: String? = null,
    @SerialName("my_role") val myRole: String = "student",
    @SerialName("requires_approval") val requiresApproval: Boolean = true,
)
