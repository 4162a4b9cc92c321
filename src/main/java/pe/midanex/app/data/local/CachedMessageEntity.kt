package pe.midanex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Versión plana de un mensaje para la caché local. Solo contiene primitivos y
 * cadenas: el adjunto se guarda como columnas `media*` aplanadas.
 */
@Entity(tableName = "cached_messages")
data class CachedMessageEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val senderId: String,
    val clientMsgId: String,
    val body: String,
    val kind: String,
    val createdAt: String,
    val mediaUrl: String?,
    val mediaWidth: Int?,
    val mediaHeight: Int?,
    val mediaDurationMs: Int?,
    val replyToId: String?,
    val mine: Boolean,
    val read: Boolean,
    val pending: Boolean,
    val failed: Boolean,
)
