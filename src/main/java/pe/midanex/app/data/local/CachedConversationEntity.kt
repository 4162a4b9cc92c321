package pe.midanex.app.data.local

/**
 * Versión plana de una conversación para la caché local: datos del otro
 * participante, último mensaje y estado de la bandeja.
 */
data class CachedConversationEntity(
    val id: String,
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
