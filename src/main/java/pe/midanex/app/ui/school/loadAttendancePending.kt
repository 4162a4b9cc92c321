/*
 * Refreshes a school's attendance data, then counts the scans still queued in the local cache.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ScanDeviceDto
import pe.midanex.app.data.SchoolAttendanceSummaryDto
import pe.midanex.app.data.SchoolDto
import pe.midanex.app.data.local.AttendanceCache

/**
 * Recarga los datos de la sede y luego actualiza el conteo de marcaciones pendientes.
 */
suspend fun loadAttendancePending(
    cache: AttendanceCache,
    repository: AuthRepository,
    dto: SchoolDto,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    myUserId: MutableState<String?>,
    devices: MutableState<List<ScanDeviceDto>>,
    summary: MutableState<SchoolAttendanceSummaryDto?>,
    pending: MutableState<Int>,
) {
    // The cache is counted only after this load has finished, so pending is set last and reflects
    // the cache after the reload.
    attendanceDialogLoad(repository, dto, loading, error, myUserId, devices, summary)
    pending.value = cache.count()
}
