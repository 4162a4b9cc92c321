package pe.midanex.app.ui.school

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.CashCloseDto

// Downloads the close PDF into the cache and hands it to an external viewer.
private fun openPdf(
    scope: CoroutineScope,
    repository: AuthRepository,
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    closeDto: CashCloseDto,
) {
    scope.launch {
        setBusy(busy, true)
        setError(error, null)
        try {
            val bytes = repository.cashClosePdf(closeDto.id)
            val dir = File(context.cacheDir, "shared-images").apply { mkdirs() }
            // One file per close id, so reopening the same close overwrites its earlier copy.
            val file = File(dir, "cierre-${closeDto.id}.pdf")
            withContext(Dispatchers.IO) { file.writeBytes(bytes) }
            // The authority must match the FileProvider declared for this package; a mismatch or
            // an uncovered cache path throws, and the catch below reports it.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                // NEW_TASK lets a non-Activity context start the viewer, and the read grant lets
                // that viewer open the content URI without access to app storage.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // With no installed PDF viewer this throws ActivityNotFoundException, which is shown
            // as the error.
            context.startActivity(intent)
        } catch (exception: Exception) {
            setError(error, exception.message ?: "No se pudo abrir el PDF del cierre")
        } finally {
            // Busy is cleared on success and failure alike, so the row buttons always re-enable.
            setBusy(busy, false)
        }
    }
}

@Composable
private fun CloseRow(
    closeDto: CashCloseDto,
    busy: Boolean,
    onOpenPdf: () -> Unit,
    onSecondSign: () -> Unit,
    onReject: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(vertical = 6.dp),
    ) {
        Text(closeDto.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // Any status other than "closed" is shown as awaiting the second signature.
        val state = if (closeDto.status == "closed") "cerrado" else "falta la segunda firma"
        Text(
            "${closeDto.fromDate} → ${closeDto.toDate} · $state",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Saldo ${closeMoney(closeDto.balanceMinor)} · pendiente ${closeMoney(closeDto.pendingMinor)}",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onOpenPdf, enabled = !busy) { Text("Abrir PDF") }
            // Signing also needs canSign, while rejecting needs only a pending status.
            if (closeDto.status == "pending" && closeDto.canSign) {
                TextButton(onClick = onSecondSign, enabled = !busy) { Text("2da firma") }
            }
            if (closeDto.status == "pending") {
                TextButton(onClick = onReject, enabled = !busy) { Text("Rechazar") }
            }
        }
        HorizontalDivider()
    }
}
