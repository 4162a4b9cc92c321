package pe.midanex.app.ui.school

import pe.midanex.app.data.local.AttendanceCache
import pe.midanex.app.data.local.PendingScanEntity

/** Encola una marcación pendiente en la caché local. */
suspend fun enqueuePendingScan(cache: AttendanceCache, entity: PendingScanEntity) {
    // Only stores the scan; callers must refresh any shown pending count.
    cache.enqueue(entity)
}
