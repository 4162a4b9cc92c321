package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import pe.midanex.app.data.SchoolGroupDto
import pe.midanex.app.ui.components.MakiChipTone
import pe.midanex.app.ui.components.MakiCollapsibleGroup
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.components.MakiSecondaryButton
import pe.midanex.app.ui.components.MakiSectionHeader
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Stateless form: every value is held by the caller and each edit comes back through its callback.
 */
@Composable
private fun SchoolRegisterForm(
    name: String, onNameChange: (String) -> Unit,
    ruc: String, onRucChange: (String) -> Unit,
    resolution: String, onResolutionChange: (String) -> Unit,
    postalAddress: String, onPostalAddressChange: (String) -> Unit,
    phone: String, onPhoneChange: (String) -> Unit,
    logoUrl: String, onLogoUrlChange: (String) -> Unit,
    isSaving: Boolean,
    onCancel: () -> Unit,
    onSubmit: () -> Unit,
) {
    MakiSectionHeader(title = "Datos del colegio")
    Spacer(Modifier.height(MakiSpacing.s))
    Text(
        "Con el RUC se valida el colegio; no hace falta ninguna foto.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(MakiSpacing.m))
    OutlinedTextField(
        value = name, onValueChange = onNameChange,
        label = { Text("Nombre del colegio") },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(MakiSpacing.m))
    OutlinedTextField(
        value = ruc,
        onValueChange = onRucChange,
        label = { Text("RUC (11 dígitos)") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(MakiSpacing.xs))
    // Counts characters typed. With 8, it shows "Faltan 3 dígitos del RUC". Any length of 11 or
    // more shows "RUC completo".
    val rucHint = if (ruc.length < 11) "Faltan ${11 - ruc.length} dígitos del RUC" else "RUC completo"
    Text(
        rucHint,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(MakiSpacing.m))
    OutlinedTextField(
        value = resolution, onValueChange = onResolutionChange,
        label = { Text("Resolución") },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(MakiSpacing.m))
    OutlinedTextField(
        value = postalAddress, onValueChange = onPostalAddressChange,
        label = { Text("Dirección postal") },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(MakiSpacing.m))
    OutlinedTextField(
        value = phone, onValueChange = onPhoneChange,
        label = { Text("Teléfono") },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(MakiSpacing.m))
    OutlinedTextField(
        value = logoUrl, onValueChange = onLogoUrlChange,
        label = { Text("URL del logo") },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(MakiSpacing.l))
    // Surrounding spaces don't count: "  ab " trims to two characters and fails.
    val nameOk = name.trim().length >= 3

    // Name is checked before the RUC, so only one problem shows at a time.
    val submitText = when {
        !nameOk -> "Escribe el nombre del colegio"
        ruc.length != 11 -> "Faltan ${11 - ruc.length} dígitos del RUC"
        else -> "Registrar colegio"
    }
    // The label only reports the first missing item. The button is disabled only while isSaving,
    // so onSubmit also fires with a short name or an incomplete RUC.
    MakiPrimaryButton(
        text = submitText,
        onClick = onSubmit,
        enabled = !isSaving,
        loading = isSaving,
    )
    Spacer(Modifier.height(MakiSpacing.s))
    MakiSecondaryButton(text = "Cancelar", onClick = onCancel)

}

/**
 * Unknown statuses are shown as received, untranslated.
 */
private fun statusLabel(status: String) = when (status) {
    "active" -> "activo"
    "pending" -> "en revisión"
    "rejected" -> "rechazado"
    "suspended" -> "suspendido"
    "draft" -> "borrador"
    "disabled" -> "desactivado"
    else -> status
}

// Tono del chip según el estado del colegio.
private fun statusTone(status: String): MakiChipTone = when (status) {
    "active" -> MakiChipTone.OK
    "pending" -> MakiChipTone.WARN
    "rejected", "suspended", "disabled" -> MakiChipTone.DANGER
    else -> MakiChipTone.NEUTRAL
}

/**
 * Other levels only get their first letter capitalised, e.g. "inicial" becomes "Inicial".
 */
private fun levelLabel(level: String): String = when (level) {
    "primaria" -> "Primaria"
    "secundaria" -> "Secundaria"
    else -> level.replaceFirstChar { it.uppercase() }
}

// Grupos de un curso: hasta 6 se muestran a la vista; con más de 6 se pliegan
// en un único grupo plegable.
@Composable
private fun SchoolGroupRows(groups: List<SchoolGroupDto>, onOpenGroup: (String) -> Unit) {
    // Up to six groups skip the collapsible wrapper and its saved open state entirely. A list that
    // grows past six starts closed.
    if (groups.size <= 6) {
        GroupCards(groups, onOpenGroup)
        return
    }
    // Cerrado por defecto; tocar la cabecera lo abre o lo cierra.
    var open by rememberSaveable { mutableStateOf(false) }
    MakiCollapsibleGroup(
        headline = "${groups.size} grupos",
        supportText = "Un chat por aula con curso · toca para verlos",
        open = open,
        onToggle = { open = !open },
    ) {
        // The same cards as the short-list path, only wrapped so they can be hidden.
        GroupCards(groups, onOpenGroup)
    }
}
