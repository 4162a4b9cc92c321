/*
 * Room queries over pending_attendance_scans, the table holding scans that wait for upload.
 */
package pe.midanex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AttendanceDao {
    /**
     * A conflicting insert is skipped, so the row already queued stays unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun enqueue(item: PendingScanEntity)

    /**
     * Oldest scan first, and clientId breaks ties between scans with the same timestamp.
     */
    @Query("SELECT * FROM pending_attendance_scans ORDER BY scannedAt, clientId")
    suspend fun pending(): List<PendingScanEntity>

    @Query("SELECT count(*) FROM pending_attendance_scans")
    suspend fun count(): Int

    @Query("DELETE FROM pending_attendance_scans WHERE clientId = :clientId")
    suspend fun dequeue(clientId: String)

    @Query("UPDATE pending_attendance_scans SET attempts = attempts + 1, lastError = :error WHERE clientId = :clientId")
    suspend fun markError(clientId: String, error: String?)

    @Query("DELETE FROM pending_attendance_scans")
    suspend fun clear()
}
