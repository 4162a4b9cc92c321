/*
 * Shows editable fields for a business's opening and closing hours, delivery mode and delivery
 * fee, and writes every edit straight into MutableState objects passed in by the caller. The
 * caller owns that state, and each change recomposes this UI from it. The fee field shows or hides
 * based on the current delivery mode.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Private, so only code in this file can call it; the four states must outlive recompositions, so
 * the caller has to create and hold them.
 */
@Composable
private fun MiNegocioSectionFields(
    openTime: MutableState<String>,
    closeTime: MutableState<String>,
    deliveryMode: MutableState<String>,
    deliveryFee: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(MakiSpacing.s)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MakiSpacing.s),
            verticalAlignment = Alignment.Top
        ) {
            // Both time fields take weight(1f) and split the row evenly; input is stored as typed
            // with no format check, and the placeholder is only a hint, never a stored default.
            OutlinedTextField(
                value = openTime.value,
                onValueChange = { openTime.value = it },
                label = { FieldLabel("Hora apertura") },
                placeholder = { Text("09:00") },
                modifier = Modifier.weight(1f),
                singleLine = true
            )
            OutlinedTextField(
                value = closeTime.value,
                onValueChange = { closeTime.value = it },
                label = { FieldLabel("Hora cierre") },
                placeholder = { Text("22:00") },
                modifier = Modifier.weight(1f),
                singleLine = true
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(MakiSpacing.s),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair maps a stored key to a visible label; a chip is selected by exact string
            // match, so a mode outside these three keys leaves every chip unselected while still
            // showing the fee field below.
            listOf("pickup" to "Recojo", "delivery" to "Delivery", "both" to "Ambos").forEach { (value, label) ->
                FilterChip(
                    selected = deliveryMode.value == value,
                    onClick = { deliveryMode.value = value },
                    label = { Text(label, style = MaterialTheme.typography.labelMedium) }
                )
            }
        }
        // The fee only applies when the business offers delivery
        if (deliveryMode.value != "pickup") {
            // The decimal keyboard is only an input hint and the fee stays a raw string; when the
            // field is hidden, deliveryFee keeps its last value.
            OutlinedTextField(
                value = deliveryFee.value,
                onValueChange = { deliveryFee.value = it },
                label = { FieldLabel("Costo delivery (S/)") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
        }
    }
}
