/*
 * Renders a modal dialog that gathers what an account profile still lacks (a birth date when
 * required, an optional region, province and district, and acceptance of the terms) and passes the
 * cleaned values to onSubmit. All input lives in local remembered state, and each recomposition
 * turns it into one hint text, textoFaltante. That hint both blocks the confirm button and is
 * shown under the form, so a submit can only happen once every required item is valid. While
 * loading is true, back presses, dismiss requests and the cancel button do nothing. Taps outside
 * the dialog never close it.
 */
package pe.midanex.app.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import pe.midanex.app.data.AuthApi
import pe.midanex.app.data.GeoRepository
import pe.midanex.app.data.GoogleProfileRequiredDto
import pe.midanex.app.ui.components.LocationSelector
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.components.openUrl

/**
 * Value looked for in profile.missing. When it is listed, or when the list is empty, the birth
 * date field is shown and must pass birthDateReady before submitting.
 */
private const val PROFILE_FIELD_BIRTH_DATE = "birth_date"

/**
 * The caller owns the request: loading disables every way of closing the dialog and is passed to
 * the confirm button, error is shown in red below the form, and onSubmit gets the trimmed date
 * plus location parts that are null when left blank.
 */
@Composable
fun GoogleCompleteAccountDialog(
    profile: GoogleProfileRequiredDto,
    loading: Boolean,
    error: String?,
    onSubmit: (
        birthDate: String,
        acceptTerms: Boolean,
        addressRegion: String?,
        addressProvince: String?,
        addressDistrict: String?,
    ) -> Unit,
    onDismiss: () -> Unit,
) {
    // Every field starts empty and the checkbox unchecked, so textoFaltante is never null on first
    // display and the confirm button starts disabled. The values persist across recompositions but
    // reset if the dialog leaves the composition.
    var fecha by remember { mutableStateOf("") }
    var region by remember { mutableStateOf("") }
    var provincia by remember { mutableStateOf("") }
    var distrito by remember { mutableStateOf("") }
    var aceptarTerminos by remember { mutableStateOf(false) }
    // Created once per composition, so LocationSelector keeps the same repository instance across
    // recompositions instead of getting a new one each time.
    val geoRepository = remember { GeoRepository(AuthApi()) }
    val context = LocalContext.current

    // An empty missing list is treated as needing the date. For example, [] gives true,
    // ["birth_date"] gives true, and a list without "birth_date" gives false.
    val necesitaFecha = profile.missing.isEmpty() || PROFILE_FIELD_BIRTH_DATE in profile.missing
    // Counts as missing only when the date is needed and the text fails the yyyy-MM-dd pattern. "
    // 2000-01-05 " passes because it is trimmed first, while "2000-1-5" fails.
    val faltaFecha = necesitaFecha && !birthDateReady(fecha)
    // The branches run in order, so with both items missing only the date hint is shown. The terms
    // hint appears only after the date is valid, and null means the form may be submitted.
    val textoFaltante =
        when {
            faltaFecha ->
                stringResource(
                    pe.midanex.app.R.string.auth_missing_birth_date,
                )
            !aceptarTerminos ->
                stringResource(
                    pe.midanex.app.R.string.auth_missing_terms,
                )
            else -> null
        }

    // Disabled while loading, so a back press cannot close the dialog during a request.
    // onDismissRequest below applies the same check.
    BackHandler(enabled = !loading, onBack = onDismiss)
    AlertDialog(
        onDismissRequest = {
            if (!loading) onDismiss()
        },
        properties = DialogProperties(dismissOnClickOutside = false),
        modifier = Modifier.padding(horizontal = 8.dp),
        title = {
            Text(
                text =
                    stringResource(
                        pe.midanex.app.R.string.google_account_title,
                    ),
            )
        },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // The form body is capped at 420dp and scrolls. The hint and error texts sit
                // outside this column, so they stay visible however far the form is scrolled.
                Column(
                    modifier =
                        Modifier
                            .heightIn(max = 420.dp)
                            .verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        text =
                            stringResource(
                                pe.midanex.app.R.string.google_account_body,
                            ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The email line and its spacer are left out entirely when the profile email
                    // is blank.
                    if (profile.email.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = profile.email,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // When the date is not needed the field is hidden, fecha stays empty, and
                    // onSubmit receives an empty string for it.
                    if (necesitaFecha) {
                        OutlinedTextField(
                            value = fecha,
                            onValueChange = { fecha = it },
                            label = {
                                Text(
                                    stringResource(
                                        pe.midanex.app.R.string.auth_birth_date_label,
                                    ),
                                )
                            },
                            placeholder = {
                                Text(
                                    stringResource(
                                        pe.midanex.app.R.string.auth_birth_date_placeholder,
                                    ),
                                )
                            },
                            supportingText = {
                                Text(
                                    stringResource(
                                        pe.midanex.app.R.string.auth_birth_date_hint,
                                    ),
                                )
                            },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions =
                                KeyboardOptions(imeAction = ImeAction.Next),
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    // The selector reports nullable names. They are stored as empty strings for
                    // display and turned back into null at submit when blank after trimming.
                    LocationSelector(
                        regionName = region,
                        provinceName = provincia,
                        districtName = distrito,
                        geo = geoRepository,
                    ) { nuevaRegion, nuevaProvincia, nuevoDistrito ->
                        region = nuevaRegion.orEmpty()
                        provincia = nuevaProvincia.orEmpty()
                        distrito = nuevoDistrito.orEmpty()
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // This checkbox is the only control that sets aceptarTerminos, so it alone
                        // clears the terms hint.
                        Checkbox(
                            checked = aceptarTerminos,
                            onCheckedChange = { aceptarTerminos = it },
                        )
                        Text(
                            text =
                                stringResource(
                                    pe.midanex.app.R.string.auth_accept_terms,
                                ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Both link buttons only open external pages with the current context.
                        // Opening them does not change the acceptance state.
                        TextButton(
                            onClick = {
                                openUrl(
                                    context,
                                    "https://app.example/terminos",
                                )
                            },
                        ) {
                            Text(
                                stringResource(
                                    pe.midanex.app.R.string.auth_read_terms,
                                ),
                            )
                        }
                        TextButton(
                            onClick = {
                                openUrl(
                                    context,
                                    "https://app.example/privacidad",
                                )
                            },
                        ) {
                            Text(
                                stringResource(
                                    pe.midanex.app.R.string.auth_read_privacy,
                                ),
                            )
                        }
                    }
                }
                // Shows the first unmet requirement in muted colour, which explains why the
                // confirm button is disabled.
                if (textoFaltante != null) {
                    Text(
                        text = textoFaltante,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }
                // An error that has exactly the same text as the current hint is skipped, so the
                // same message never appears twice. Any other error is shown in the error colour
                // beneath the hint.
                error
                    ?.takeIf { it != textoFaltante }
                    ?.let { mensajeError ->
                        Text(
                            text = mensajeError,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
            }
        },
        confirmButton = {
            MakiPrimaryButton(
                text = stringResource(pe.midanex.app.R.string.google_account_action),
                loading = loading,
                enabled = textoFaltante == null,
                onClick = {
                    onSubmit(
                        fecha.trim(),
                        aceptarTerminos,
                        region.trim().ifBlank { null },
                        provincia.trim().ifBlank { null },
                        distrito.trim().ifBlank { null },
                    )
                },
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !loading) {
                // The cancel button is disabled while loading, in line with the back handler and
                // onDismissRequest, so a pending submit cannot be abandoned from the dialog.
                Text(stringResource(pe.midanex.app.R.string.action_cancel))
            }
        },
    )
}

// Accepts only a date written as yyyy-MM-dd.
private fun birthDateReady(valor: String): Boolean =
    Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(valor.trim())
