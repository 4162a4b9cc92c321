/*
 * Holds one classroom reminder record as kotlinx.serialization decodes it, mapping snake_case keys
 * onto Kotlin properties.
 */
package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so a payload lacking any other key still decodes, falling back to
 * "group" scope, zero counts, empty strings or nulls.
 */
@Serializable
data class ClassroomReminderDto(
    val id: String,
    @SerialName("classroom_id") val classroomId: String = "",
    val scope: String = "group",
    @SerialName("sent_by") val sentBy: String = "",
    @SerialName("sent_by_name") val sentByName: String = "",
    @SerialName("students_pending") val studentsPending: Int = 0,
    @SerialName("amount_pending_minor") val amountPendingMinor: Long = 0,
    @SerialName("target_user_id") val targetUserId: String? = null,
    @SerialName("target_student_id") val targetStudentId: String? = null,
    @SerialName("message_preview") val messagePreview: String? = null,
    @SerialName("posted_to_group") val postedToGroup: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
)
