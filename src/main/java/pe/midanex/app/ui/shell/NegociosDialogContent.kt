/*
 * Renders the local-businesses screen: a header with a back button, two tabs, and either the
 * own-business editor or a searchable business list for the user's district. Every piece of screen
 * state arrives as a caller-owned MutableState, so this code only reads and writes those holders.
 * The ads, items, loading and error holders are filled by loadBusinesses, which both the search
 * field and the own-business save callback start. Tapping a card, "Mis pedidos" or "Mis entregas"
 * only sets selected, showMyOrders or showDeliveries, and this code never clears them.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizAdSlotDto
import pe.midanex.app.data.BizBusinessDto
import pe.midanex.app.ui.components.MakiAdSlotRow
import pe.midanex.app.ui.components.MakiBottomSpace
import pe.midanex.app.ui.theme.MakiSpacing

@Composable
internal fun NegociosDialogContent(
    repository: AuthRepository,
    district: String?,
    scope: CoroutineScope,
    ads: MutableState<List<BizAdSlotDto>>,
    items: MutableState<List<BizBusinessDto>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    tab: MutableState<Int>,
    selected: MutableState<BizBusinessDto?>,
    showMyOrders: MutableState<Boolean>,
    showDeliveries: MutableState<Boolean>,
    onDismiss: () -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(MakiSpacing.S),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Volver")
            }
            Text("Negocios locales", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.weight(1f))
        }
        // Tab 0 is the explore list and tab 1 the own-business section. The branch below tests
        // only for 1, so any other value, such as 2, also shows the explore list.
        TabRow(selectedTabIndex = tab.value) {
            Tab(
                selected = tab.value == 0,
                onClick = { tab.value = 0 },
                text = { Text("Explorar") }
            )
            Tab(
                selected = tab.value == 1,
                onClick = { tab.value = 1 },
                text = { Text("Mi negocio") }
            )
        }
        if (tab.value == 1) {
            // Reloads the business list after changes made in the own-business section
            val reload: () -> Unit = remember(district, scope, repository, query) {
                {
                    // The remember keys are district, scope, repository and the query holder, so
                    // the cached lambda is rebuilt only when one of these changes. Passing the
                    // holder rather than a copied string keeps the lambda from being tied to the
                    // text that was current when it was built.
                    loadBusinesses(
                        scope = scope,
                        repository = repository,
                        district = district,
                        query = query,
                        loading = loading,
                        error = error,
                        items = items,
                        ads = ads
                    )
                }
            }
            // Saving in the own-business section runs reload, so the explore tab shows the updated
            // list when the user switches back.
            MiNegocioSection(repository = repository, district = district, onSaved = reload)
        } else {
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = MakiSpacing.L, vertical = MakiSpacing.S),
                verticalArrangement = Arrangement.spacedBy(MakiSpacing.M)
            ) {
                // With a null or blank district only this hint is shown. Ads, search, results and
                // the orders and deliveries buttons all stay hidden until a district is chosen.
                if (district.isNullOrBlank()) {
                    Text(
                        "Elige tu distrito en «Datos de usuario» para ver los negocios de tu zona.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    MakiAdSlotRow(ads.value)
                    // Each keystroke stores the new text and starts a fresh load. Typing "pan"
                    // therefore calls loadBusinesses three times, once per character.
                    val onQueryChange: (String) -> Unit = remember(query, district, scope, repository) {
                        { value ->
                            query.value = value
                            loadBusinesses(
                                scope = scope,
                                repository = repository,
                                district = district,
                                query = query,
                                loading = loading,
                                error = error,
                                items = items,
                                ads = ads
                            )
                        }
                    }
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = onQueryChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Buscar por nombre o bolsillo") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        singleLine = true
                    )
                    // The checks run in a fixed order: loading wins over error, and error wins
                    // over an empty list. If loading is true while an old error is still set, only
                    // the spinner shows.
                    if (loading.value) {
                        CircularProgressIndicator(Modifier.padding(MakiSpacing.M))
                    } else if (error.value != null) {
                        Text(
                            text = error.value!!,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    } else if (items.value.isEmpty()) {
                        Text(
                            "Aún no hay negocios en tu distrito.",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    } else {
                        // Each business gets its own remembered click lambda keyed on that
                        // business. When a different business ends up in the same list position, a
                        // new lambda is built that selects the right one.
                        items.value.forEach { business ->
                            val onSelect = remember(business) {
                                { selected.value = business }
                            }
                            BusinessCardRow(
                                business = business,
                                onClick = onSelect
                            )
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(MakiSpacing.S)
                    ) {
                        // These lambdas are remembered without keys and are reused across every
                        // recomposition. Each one only raises its flag to true.
                        val onMyOrders = remember { { showMyOrders.value = true } }
                        TextButton(onClick = onMyOrders) { Text("Mis pedidos") }
                        val onDeliveries = remember { { showDeliveries.value = true } }
                        TextButton(onClick = onDeliveries) { Text("Mis entregas") }
                    }
                    // This spacing closes the scrollable column and sits below the buttons.
                    MakiBottomSpace()
                }
            }
        }
    }
}
