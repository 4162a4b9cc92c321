/*
 * Shows three stacked single-line text fields for the location dialog. Each one reads and writes
 * one caller-owned string state, and LocationConfirmButton later trims and sends those same
 * values. Each field's label is supplied by the caller.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Latitude, longitude and label inputs of the location dialog.
@Composable
internal fun LocationFields(
    locationLat: MutableState<String>,
    locationLng: MutableState<String>,
    locationLabel: MutableState<String>,
    latLabel: @Composable () -> Unit,
    lngLabel: @Composable () -> Unit,
    labelLabel: @Composable () -> Unit,
) {
    Column {
        // The change handlers are remembered without keys, so each keeps writing to the state
        // object it first received. Input is stored raw and unvalidated.
        val onLatChange: (String) -> Unit = remember {
            { locationLat.value = it }
        }
        OutlinedTextField(value = locationLat.value, onValueChange = onLatChange, label = latLabel, singleLine = true)
        val onLngChange: (String) -> Unit = remember {
            { locationLng.value = it }
        }
        OutlinedTextField(value = locationLng.value, onValueChange = onLngChange, label = lngLabel, singleLine = true)
        // An empty label is allowed.
        val onLabelChange: (String) -> Unit = remember {
            { locationLabel.value = it }
        }
        OutlinedTextField(value = locationLabel.value, onValueChange = onLabelChange, label = labelLabel, singleLine = true)
    }
}
