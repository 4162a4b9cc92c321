/*
 * Uploads queued offline scans and removes the accepted ones. It reads the cache oldest first and
 * sends each device's scans through the repository. A successful batch is dequeued, while a failed
 * batch is flagged and ends the flush, which reports how many were sent and how many remain.
 */
package pe.midanex.app.data.local

import java.io.IOException
import pe.midanex.app.data.AttendanceScanItemBody
import pe.midanex.app.data.AttendanceScanResultDto
import pe.midanex.app.data.AuthRepository

object AttendanceFlusher {
    /**
     * sent counts scans accepted in this run, kept is the queue size left afterwards, and error
     * stays null when no batch failed.
     */
    data class Outcome(
        val results: List<AttendanceScanResultDto> = emptyList(),
        val sent: Int = 0,
        val kept: Int = 0,
        val error: String? = null,
    )

    suspend fun flush(cache: AttendanceCache, repository: AuthRepository): Outcome {
        val pending = cache.pending()
        if (pending.isEmpty()) return Outcome()
        val resultAll = mutableListOf<AttendanceScanResultDto>()
        var sent = 0
        // Scans are uploaded in one batch per device; the first failing batch stops the flush.
        pending.groupBy { it.deviceId }.forEach { (deviceId, items) ->
            try {
                val body = repository.attendanceScan(
                    deviceId,
                    items.map { AttendanceScanItemBody(it.clientId, it.qrCode, it.kind, it.scannedAt) }
                )
                resultAll += body.results
                items.forEach { cache.dequeue(it.clientId) }
                sent += items.size
            } catch (error: IOException) {
                items.forEach { cache.markError(it.clientId, error.message) }
                // IOException is caught before Exception because it is a subclass; for devices A
                // (3 scans) then B (2), if A succeeds and B fails the result is sent 3, kept 2.
                return Outcome(resultAll, sent, cache.count(), "Sin conexión: los escaneos siguen guardados con la hora del equipo.")
            } catch (error: Exception) {
                items.forEach { cache.markError(it.clientId, error.message) }
                return Outcome(resultAll, sent, cache.count(), error.message ?: "No se pudieron subir los escaneos guardados")
            }
        }
        return Outcome(resultAll, sent, cache.count())
    }
}
