/*
 * A row for one queued outgoing message, keyed by client id. attempts and lastError record failed
 * sends.
 */
package pe.midanex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "outbox_messages")
data class OutboxEntity(
    @PrimaryKey val clientMsgId: String,
    val conversationId: String,
    val body: String,
    val replyToId: String?,
    val createdAt: String,
    val attempts: Int = 0,
    val lastError: String? = null,
)
