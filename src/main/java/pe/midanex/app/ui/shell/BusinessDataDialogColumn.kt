/*
 * Lists a business's contact and service details in a padded column with a close button. Most rows
 * appear only when the matching field has content, while the title, the delivery row and the
 * button always show.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import pe.midanex.app.data.BizBusinessDto
import pe.midanex.app.ui.components.MakiSecondaryButton
import pe.midanex.app.ui.theme.MakiSpacing

/** Conversion from lambda syntax in NegociosDialog.kt. */
internal class BusinessDataDialogColumn(
    private val business: BizBusinessDto,
    private val onDismiss: () -> Unit
) {
    
        @Composable
        operator fun invoke()
        {
            Column(
                modifier = Modifier.padding(MakiSpacing.L),
                verticalArrangement = Arrangement.spacedBy(MakiSpacing.M),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Datos del negocio", style = MaterialTheme.typography.titleMedium)
                // A null description skips the text, but an empty string still adds an empty Text.
                business.description?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium)
                }
                // The address and phone rows use DetailLine with a label and value, and only a
                // null value hides them.
                business.address?.let { DetailLine("Dirección", it) }
                // The districts are joined with commas, so ["Miraflores", "Surco"] shows as
                // "Miraflores, Surco".
                if (business.districts.isNotEmpty()) {
                    DetailLine("Distritos", business.districts.joinToString(", "))
                }
                business.phone?.let { DetailLine("Teléfono", it) }
                // The row shows if either time has text. A missing time is replaced by "?", so an
                // open time of "09:00" with a null close time shows "09:00–?". A blank but
                // non-null time is shown as it is.
                if (!business.openTime.isNullOrBlank() || !business.closeTime.isNullOrBlank()) {
                    DetailLine("Horario", "${business.openTime ?: "?"}–${business.closeTime ?: "?"}")
                }
                // The delivery row has no condition, and its text comes from deliveryLabel.
                DetailLine("Entrega", deliveryLabel(business))
                MakiSecondaryButton(text = "Cerrar", onClick = onDismiss)
            }
        }
}
