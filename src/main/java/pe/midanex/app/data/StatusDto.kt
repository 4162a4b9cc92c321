package pe.midanex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Un estado (historia). body is empty for media without caption; createdAt is ISO-8601.
 */
@Serializable
data class StatusDto(
    val id: String,
    @SerialName("user_id") val userId: String = "",
    @SerialName("display_name") val displayName: String = "",
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val kind: String = "text",
    val body: String = "",
    @SerialName("background_color") val backgroundColor: String? = null,
    @SerialName("media_url") val mediaUrl: String? = null,
    @SerialName("created_at") val createdAt: String,
    val mine: Boolean = false,
    @SerialName("view_count") val viewCount: Int = 0,
    @SerialName("recent_views") val recentViews: List<ChatPeerDto> = emptyList(),
    @SerialName("my_reaction") val myReaction: String? = null,
    @SerialName("replies_count") val repliesCount: Int = 0,
)
