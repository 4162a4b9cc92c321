package pe.midanex.app.ui.school

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Etiqueta del botón de adjuntar comprobante (con o sin archivo ya elegido). */
@Composable
private fun RowScope.ReceiptLabel(receiptBytes: MutableState<ByteArray?>) {
    // Reading the state value here makes the label recompose whenever a receipt is picked or
    // cleared.
    Text(
        if (receiptBytes.value == null) "Adjuntar foto del comprobante (opcional)" else "✓ Comprobante adjunto (cambiar)",
    )
}
