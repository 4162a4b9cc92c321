/*
 * Wraps the Room attendance DAO so callers can queue, list, count, remove and flag offline scans
 * without reaching the database singleton.
 */
package pe.midanex.app.data.local

import android.content.Context

class AttendanceCache(context: Context) {
    private val dao = AttendanceDatabase.get(context).attendanceDao()

    suspend fun enqueue(item: PendingScanEntity) = dao.enqueue(item)

    suspend fun pending(): List<PendingScanEntity> = dao.pending()

    suspend fun count(): Int = dao.count()

    suspend fun dequeue(clientId: String) = dao.dequeue(clientId)

    suspend fun markError(clientId: String, error: String?) = dao.markError(clientId, error)
}
