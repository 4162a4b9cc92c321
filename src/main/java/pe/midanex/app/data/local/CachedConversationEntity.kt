package pe.midanex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Versión plana de una conversación para la caché local: datos del otro
 * participante, último mensaje y estado de la bandeja.
 */
@Entity(tableName = "cached_conversations")
data class CachedConversationEntity(
    @PrimaryKey val id: String,
    val peerId: String,
    val peerName: String,
    val peerAvatar: String?,
    val peerAlias: String?,
    val lastMessage: String?,
    val lastMessageAt: String?,
    val unread: Int,
    val pinned: Boolean,
    val muted: Boolean,
)
