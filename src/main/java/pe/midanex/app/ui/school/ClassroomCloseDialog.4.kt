package pe.midanex.app.ui.school

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pe.midanex.app.data.CashCloseDto
import pe.midanex.app.ui.components.MakiPrimaryButton
import kotlin.text.padStart

@Composable
private fun NewCloseForm(
    from: String,
    to: String,
    notes: String,
    busy: Boolean,
    missing: List<String>,
    onFromChange: (String) -> Unit,
    onToChange: (String) -> Unit,
    onNotesChange: (String) -> Unit,
    onPropose: () -> Unit,
) {
    Text(
        "Elige el rango que se cierra. Después de la segunda firma, ese rango no acepta más movimientos de caja.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = from,
        onValueChange = onFromChange,
        label = { Text("Desde (AAAA-MM-DD)") },
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = to,
        onValueChange = onToChange,
        label = { Text("Hasta (AAAA-MM-DD)") },
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = notes,
        onValueChange = onNotesChange,
        label = { Text("Nota del cierre") },
        modifier = Modifier.fillMaxWidth(),
    )
    if (missing.isNotEmpty()) {
        Text(
            "Falta " + missing.joinToString(", ") + ".",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    Spacer(Modifier.height(10.dp))
    // Proposing stays disabled while a request is busy or any required field is still listed as
    // missing.
    MakiPrimaryButton(
        text = "Proponer cierre",
        onClick = onPropose,
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && missing.isEmpty(),
    )
}

@Composable
private fun CloseDetail(
    dto: CashCloseDto,
    busy: Boolean,
    onSign: () -> Unit,
    onViewPdf: () -> Unit,
) {
    Text(dto.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
    Text(
        "Del ${dto.fromDate} al ${dto.toDate}",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(8.dp))
    Text("Ingresos: ${closeMoney(dto.totalIncomeMinor)}")
    Text("Egresos: ${closeMoney(dto.totalExpenseMinor)}")
    Text("Saldo al cierre: ${closeMoney(dto.balanceMinor)}", fontWeight = FontWeight.Bold)
    // With zero pending students, the student count is left off and only the amount is shown.
    Text(
        if (dto.pendingStudents == 0) "Pendiente de familias: ${closeMoney(dto.pendingMinor)}"
        else "Pendiente de familias: ${closeMoney(dto.pendingMinor)} en ${dto.pendingStudents} alumno(s)",
    )
    Spacer(Modifier.height(8.dp))
    HorizontalDivider()
    Text(
        "Propone: ${dto.proposedByName} (${dto.proposedPosition})",
        style = MaterialTheme.typography.bodySmall,
    )
    // A null signer name is the only signal that the second signature is missing.
    Text(
        if (dto.signedByName == null) "Segunda firma: pendiente"
        else "Firma: ${dto.signedByName} (${dto.signedPosition})",
        style = MaterialTheme.typography.bodySmall,
    )
    // With no pending rows, the whole per-student section is omitted, heading included.
    if (dto.pendingRows.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text("Pendiente por alumno", style = MaterialTheme.typography.titleSmall)
        dto.pendingRows.forEach { row ->
            Text(
                "${row.studentName}: esperado ${closeMoney(row.expectedMinor)} · " +
                    "pagado ${closeMoney(row.paidMinor)} · pendiente ${closeMoney(row.pendingMinor)}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    // The sign button shows only while the close is pending. When canSign is false it stays
    // visible but disabled, and its label explains that another person must sign.
    if (dto.status == "pending") {
        MakiPrimaryButton(
            text = if (dto.canSign) "Firmar el cierre" else "Falta la firma de otra persona",
            onClick = onSign,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && dto.canSign,
        )
    }
    // The PDF is offered only for a closed close. Any other status shows no action button.
    if (dto.status == "closed") {
        MakiPrimaryButton(
            text = "Ver el PDF del cierre",
            onClick = onViewPdf,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        )
    }
}

/** Da formato de soles a un monto en céntimos, p. ej. S/ 12.05. */
private fun closeMoney(minor: Long): String {
    // The sign is split off and the magnitude formatted, so the minus lands after the currency
    // prefix. For example, -1205 gives "S/ -12.05" and 5 gives "S/ 0.05".
    val sign = if (minor < 0) "-" else ""
    val amount = kotlin.math.abs(minor)
    val whole = amount / 100
    // Padding keeps two decimal digits, so 1205 becomes "12.05" and not "12.5".
    val frac = (amount % 100).toString().padStart(2, '0')
    return "S/ $sign$whole.$frac"
}
