/*
 * Renders a danger button that revokes a scan device through attendanceDialogRevokeDevice, passing
 * along the shared busy, error, notice and device-list states.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.ScanDeviceDto
import pe.midanex.app.data.SchoolDto
import pe.midanex.app.ui.components.MakiDangerButton

@Composable
/**
 * Cancela una invitación pendiente o quita un escáner vinculado.
 */
internal fun AttendanceDeviceRevokeButton(
    device: ScanDeviceDto,
    scope: CoroutineScope,
    repository: AuthRepository,
    school: SchoolDto,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    devices: MutableState<List<ScanDeviceDto>>,
) {
    // Only the status "pending" gets the cancel-invitation label, and any other status reads as
    // removing the scanner. The button is disabled while busy is true, so a second revoke can't
    // start from it.
    MakiDangerButton(
        text = if (device.status == "pending") "Cancelar la invitación" else "Quitar el escáner",
        onClick = { attendanceDialogRevokeDevice(scope, repository, school, busy, error, notice, devices, device) },
        enabled = !busy.value,
    )
}
