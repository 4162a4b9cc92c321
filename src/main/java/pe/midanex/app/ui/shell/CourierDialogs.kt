/*
 * Builds the courier screens: a business owner affiliates couriers by phone and revokes them,
 * picks a courier for an order, and a courier sees the deliveries assigned to them. Each dialog
 * keeps its list and loading flag in remembered state and starts a load from LaunchedEffect. The
 * reload helpers launch a coroutine in the passed scope that raises loading, replaces the list,
 * using an empty list on failure, and lowers loading. RepartidoresDialog and
 * CourierDeliveriesDialog share CourierDialogFrame for the header, while AssignCourierDialog draws
 * its own surface and hands the same state holders to AssignCourierSheet.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizCourierDto
import pe.midanex.app.data.BizOrderDto
import pe.midanex.app.ui.components.MakiListRow
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.theme.MakiSpacing

/** Full-screen dialog with a back arrow and a title over [content]. */
@Composable
private fun CourierDialogFrame(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // Turning off the platform default width lets the dialog use the whole window, and the
    // full-size surface then covers the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(MakiSpacing.s), verticalAlignment = Alignment.CenterVertically) {
                    // The back arrow calls the same onDismiss as a dismiss request, so both ways
                    // out close the dialog the same way.
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                    Text(title, style = MaterialTheme.typography.titleLarge)
                }
                // Content sits under the header in the same column, and callers add their own
                // scrolling.
                content()
            }
        }
    }
}

/** Couriers of my business: affiliate one by phone, see who has an account, revoke. */
@Composable
fun RepartidoresDialog(repository: AuthRepository, businessId: String, onDismiss: () -> Unit) {
    val couriers = remember { mutableStateOf<List<BizCourierDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val phone = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The effect only starts the load, which runs in the remembered scope and not in the effect's
    // own coroutine.
    LaunchedEffect(businessId) { repartidoresDialogReload(scope, loading, repository, businessId, couriers) }
    CourierDialogFrame("Repartidores", onDismiss) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = MakiSpacing.l, vertical = MakiSpacing.s),
            verticalArrangement = Arrangement.spacedBy(MakiSpacing.s),
        ) {
            Text(
                "Afilia a tus repartidores con su celular. Podrás asignarles pedidos cuando tengan cuenta en Maki.",
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedTextField(
                phone.value, { phone.value = it }, label = { Text("Celular del repartidor (+51...)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The phone is trimmed when tapped, and that value is the one sent. The button stays
            // disabled while the field is blank, so a field of only spaces cannot be submitted.
            MakiPrimaryButton("Afiliar", onClick = {
                val p = phone.value.trim()
                scope.launch { affiliateCourier(error, repository, businessId, p, phone, scope, loading, couriers) }
            }, enabled = phone.value.isNotBlank())
            // Only affiliateCourier receives this error state here; the reloads never write it.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            when {
                // Loading is checked first, so the empty-list text does not show while the fetch
                // is still running.
                loading.value -> CircularProgressIndicator(Modifier.padding(MakiSpacing.m))
                couriers.value.isEmpty() -> Text("Aún no tienes repartidores.", style = MaterialTheme.typography.bodyMedium)
                else -> couriers.value.forEach { c ->
                    MakiListRow(
                        c.phoneE164,
                        if (c.courierUserId != null) "Con cuenta en Maki" else "Sin cuenta en Maki todavía",
                        trailing = {
                            // The list is reloaded whether or not the revoke went through.
                            TextButton(onClick = {
                                scope.launch {
                                    // A failed revoke is discarded without a message, and the
                                    // reload on the next line still runs.
                                    runCatching { repository.bizRevokeCourier(c.id) }
                                    // This launches a second coroutine, so the revoke coroutine
                                    // ends without waiting for the list to refresh.
                                    repartidoresDialogReload(scope, loading, repository, businessId, couriers)
                                }
                            }) { Text("Revocar") }
                        },
                    )
                }
            }
        }
    }
}

/** Reloads the couriers of [businessId]; a failed load leaves an empty list. */
internal fun repartidoresDialogReload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    repository: AuthRepository,
    businessId: String,
    couriers: MutableState<List<BizCourierDto>>,
) {
    // Returns as soon as the coroutine is launched, and callers do not wait for the list.
    scope.launch {
        loading.value = true
        // getOrElse turns any failure into an empty list, so a failed load looks the same as a
        // business with no couriers.
        couriers.value = runCatching { repository.bizCouriers(businessId) }.getOrElse { emptyList() }
        loading.value = false
    }
}

/** Picks one of the business' couriers for an order (host of [AssignCourierSheet]). */
@Composable
internal fun AssignCourierDialog(
    repository: AuthRepository,
    businessId: String,
    orderId: String,
    onDismiss: () -> Unit,
    onAssigned: () -> Unit,
) {
    val couriers = remember { mutableStateOf<List<BizCourierDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // Loads the same full courier list as RepartidoresDialog. The sheet filters it down to
    // couriers with an account.
    LaunchedEffect(businessId) { repartidoresDialogReload(scope, loading, repository, businessId, couriers) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            // The sheet launches its assignment in this scope, so that work lives only as long as
            // this dialog stays in composition.
            AssignCourierSheet(orderId, repository, scope, couriers, loading, onAssigned, onDismiss)
        }
    }
}

@Composable
internal fun CourierCardContent(dto: BizCourierDto) {
    // Shows only the phone and a fixed label. Because of the sheet's filter, the label fits every
    // courier it lists.
    Column(Modifier.fillMaxWidth().padding(MakiSpacing.m)) {
        Text(dto.phoneE164, style = MaterialTheme.typography.titleMedium)
        Text("Repartidor afiliado", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The orders assigned to me as a courier, each with its "on the way" and "delivered" actions. */
@Composable
fun CourierDeliveriesDialog(repository: AuthRepository, onDismiss: () -> Unit) {
    val orders = remember { mutableStateOf<List<BizOrderDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the list loads once each time the dialog enters composition.
    LaunchedEffect(Unit) { reloadCourierDeliveries(scope, loading, repository, orders) }
    CourierDialogFrame("Mis entregas", onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = MakiSpacing.s)) {
            when {
                loading.value -> CircularProgressIndicator(Modifier.padding(MakiSpacing.l))
                orders.value.isEmpty() -> Text("No tienes entregas asignadas.", Modifier.padding(MakiSpacing.l))
                else -> orders.value.forEach { CourierDeliveryActions(it, scope, repository, loading, orders) }
            }
        }
    }
}

/** Reloads my deliveries; a failed load leaves an empty list. */
internal fun reloadCourierDeliveries(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    repository: AuthRepository,
    orders: MutableState<List<BizOrderDto>>,
) {
    scope.launch {
        loading.value = true
        // As with couriers, a failed request shows the "no deliveries" text and not an error.
        orders.value = runCatching { repository.bizCourierOrders() }.getOrElse { emptyList() }
        loading.value = false
    }
}
