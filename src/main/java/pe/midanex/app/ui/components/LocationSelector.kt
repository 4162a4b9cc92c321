/*
 * Shows three linked pickers for department, province and district, and reports the chosen names
 * through onChange. Each level's options and current choice live in remembered state inside
 * LocationSelector. On first composition, a LaunchedEffect loads the departments and walks down
 * the chain, preselecting items whose names match the given strings. Picking a level clears every
 * level below it, reports the new names, and then loads the next level's options in a coroutine.
 * DropdownField draws each picker as a card that opens a menu of GeoItem names.
 */
package pe.midanex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pe.midanex.app.R
import pe.midanex.app.data.GeoItem
import pe.midanex.app.data.GeoRepository

/**
 * Selector encadenado Departamento -> Provincia -> Distrito. Pre-selecciona
 * por nombre los valores recibidos y reporta los nombres elegidos via
 * [onChange].
 */
@Composable
fun LocationSelector(
    regionName: String,
    provinceName: String,
    districtName: String,
    geo: GeoRepository,
    modifier: Modifier = Modifier,
    onChange: (region: String?, province: String?, district: String?) -> Unit,
) {
    // Coroutines launched from this scope are cancelled when the selector leaves composition, so a
    // pending load never writes into discarded state.
    val scope = rememberCoroutineScope()
    // All three lists start empty, so each menu opens with no items until its level has been
    // loaded.
    var departments by remember { mutableStateOf<List<GeoItem>>(emptyList()) }
    var provinces by remember { mutableStateOf<List<GeoItem>>(emptyList()) }
    var districts by remember { mutableStateOf<List<GeoItem>>(emptyList()) }
    // A null selection means that level is unset; the province and district fields are disabled
    // while the level above them is null.
    var department by remember { mutableStateOf<GeoItem?>(null) }
    var province by remember { mutableStateOf<GeoItem?>(null) }
    var district by remember { mutableStateOf<GeoItem?>(null) }
    // Holds the message of the most recent failed load. Picking a department or a province clears
    // it before the next request starts.
    var loadError by remember { mutableStateOf<String?>(null) }

    // Carga inicial: departamentos + cadena preexistente.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs only once per composition entry; later changes to
        // regionName, provinceName or districtName are not applied again. The initial preselection
        // does not call onChange.
        try {
            departments = geo.departments()
            // Names are compared ignoring case, so "lima" selects an item named "Lima". If nothing
            // matches, the chain stops here and provinces stays empty.
            val dep = departments.firstOrNull { it.name.equals(regionName, true) } ?: return@LaunchedEffect
            department = dep
            provinces = geo.provinces(dep.id)
            val prov = provinces.firstOrNull { it.name.equals(provinceName, true) } ?: return@LaunchedEffect
            province = prov
            districts = geo.districts(prov.id)
            // The district can stay null when no name matches, while the department and province
            // chosen above are kept.
            district = districts.firstOrNull { it.name.equals(districtName, true) }
        } catch (e: Exception) {
            // A failure stops the chain at that level, but lists and selections already assigned
            // stay in place.
            loadError = e.message
        }
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        DropdownField(
            label = stringResource(R.string.profile_region),
            hint = stringResource(R.string.profile_region_hint),
            selected = department?.name.orEmpty(),
            options = departments,
            onSelect = { selected ->
                department = selected; province = null; district = null
                provinces = emptyList(); districts = emptyList(); loadError = null
                onChange(selected.name, null, null)
                scope.launch {
                    try {
                        // If the user picks another department before this call returns,
                        // department no longer equals selected and the late list is dropped. For
                        // example, pick A and then B; when A's provinces arrive, they are ignored.
                        geo.provinces(selected.id).let { if (department == selected) provinces = it }
                    } catch (e: Exception) {
                        loadError = e.message
                    }
                }
            },
        )
        Spacer(Modifier.height(12.dp))
        // The province hint reuses the label string, unlike the department field, which has its
        // own hint resource.
        DropdownField(
            label = stringResource(R.string.profile_province),
            hint = stringResource(R.string.profile_province),
            selected = province?.name.orEmpty(),
            options = provinces,
            enabled = department != null,
            onSelect = { selected ->
                province = selected; district = null; districts = emptyList(); loadError = null
                onChange(department?.name, selected.name, null)
                scope.launch {
                    try {
                        // This uses the same stale-response guard as the province load, compared
                        // against the current province.
                        geo.districts(selected.id).let { if (province == selected) districts = it }
                    } catch (e: Exception) {
                        loadError = e.message
                    }
                }
            },
        )
        Spacer(Modifier.height(12.dp))
        // Choosing a district loads nothing and leaves loadError unchanged.
        DropdownField(
            label = stringResource(R.string.profile_district),
            hint = stringResource(R.string.profile_district),
            selected = district?.name.orEmpty(),
            options = districts,
            enabled = province != null,
            onSelect = { selected ->
                district = selected
                onChange(department?.name, province?.name, selected.name)
            },
        )
        // A single error line sits under all three fields, whichever level failed.
        loadError?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Renders one labelled picker. Its open or closed menu state is kept locally, and the chosen
 * GeoItem is passed to onSelect.
 */
@Composable
private fun DropdownField(
    label: String,
    hint: String,
    selected: String,
    options: List<GeoItem>,
    onSelect: (GeoItem) -> Unit,
    enabled: Boolean = true,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth()) {
        // When enabled is false the card ignores clicks, so the menu cannot be opened.
        OutlinedCard(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // A blank selection shows the hint in the muted variant color instead of the
                // value.
                Text(
                    text = selected.ifBlank { hint },
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (selected.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // With empty options the menu still opens, but it shows no items.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.name) },
                    onClick = { onSelect(option); expanded = false },
                )
            }
        }
    }
}
