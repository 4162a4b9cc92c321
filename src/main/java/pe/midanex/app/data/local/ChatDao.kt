/*
 * Room DAO for the cached conversation, cached message and outbox tables. Its two replace methods
 * wrap a delete and a bulk insert in one transaction, and every insert uses REPLACE on key
 * clashes.
 */
package pe.midanex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ChatDao {
    /**
     * Pinned rows come first, since true is stored as 1 and sorts above 0, and within each group
     * the latest lastMessageAt comes first.
     */
    @Query("SELECT * FROM cached_conversations ORDER BY pinned DESC, lastMessageAt DESC")
    suspend fun conversations(): List<CachedConversationEntity>

    @Query("DELETE FROM cached_conversations")
    suspend fun clearConversations()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertConversations(items: List<CachedConversationEntity>)

    /**
     * The transaction makes the clear and insert atomic. Readers never see the table half-emptied,
     * and a failing insert rolls the clear back too.
     */
    @Transaction
    suspend fun replaceConversations(items: List<CachedConversationEntity>) {
        clearConversations()
        insertConversations(items)
    }

    @Query("SELECT * FROM cached_messages WHERE conversationId = :conversationId ORDER BY createdAt ASC")
    suspend fun messages(conversationId: String): List<CachedMessageEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(items: List<CachedMessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(item: CachedMessageEntity)

    @Query("DELETE FROM cached_messages WHERE id = :id")
    suspend fun deleteMessage(id: String)

    @Query("DELETE FROM cached_messages WHERE clientMsgId = :clientMsgId")
    suspend fun deleteMessageByClientId(clientMsgId: String)

    @Query("DELETE FROM cached_messages WHERE conversationId = :conversationId")
    suspend fun clearMessages(conversationId: String)

    @Transaction
    suspend fun replaceMessages(conversationId: String, items: List<CachedMessageEntity>) {
        clearMessages(conversationId)
        insertMessages(items)
    }

    /**
     * createdAt is a String, so entries sort by text, which matches time order only when every
     * timestamp is written in the same fixed-width form.
     */
    @Query("SELECT * FROM outbox_messages ORDER BY createdAt ASC")
    suspend fun outbox(): List<OutboxEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(item: OutboxEntity)

    @Query("DELETE FROM outbox_messages WHERE clientMsgId = :clientMsgId")
    suspend fun dequeue(clientMsgId: String)

    /**
     * The counter is incremented inside SQL, so no read-then-write is needed. If no entry has this
     * clientMsgId, nothing changes.
     */
    @Query("UPDATE outbox_messages SET attempts = attempts + 1, lastError = :error WHERE clientMsgId = :clientMsgId")
    suspend fun markOutboxError(clientMsgId: String, error: String)
}
