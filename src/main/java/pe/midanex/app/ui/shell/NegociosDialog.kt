package pe.midanex.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizAdSlotDto
import pe.midanex.app.data.BizBusinessDto
import pe.midanex.app.data.BizProductDto
import pe.midanex.app.ui.theme.MakiSpacing

@Composable
fun NegociosDialog(
    repository: AuthRepository,
    district: String?,
    onDismiss: () -> Unit
) {
    var ads by remember { mutableStateOf<List<BizAdSlotDto>>(emptyList()) }
    var items by remember { mutableStateOf<List<BizBusinessDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only the query is saveable. The other state resets after recreation, and the effect above
    // then reloads using the restored query.
    var query by rememberSaveable { mutableStateOf("") }
    var selected by remember { mutableStateOf<BizBusinessDto?>(null) }
    var pageIndex by remember { mutableStateOf(0) }
    var chatOrderId by remember { mutableStateOf<String?>(null) }
    var showOrders by remember { mutableStateOf(false) }
    var showCourier by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Loads ads and businesses for the district; the query is read when the list is requested.
    fun load() {
        val d = district
        // Without a district no request is made. Loading is switched off and the lists keep their
        // current values, which are empty on first entry.
        if (d.isNullOrBlank()) {
            loading = false
            return
        }
        scope.launch {
            loading = true
            error = null
            runCatching {
                val loadedAds = repository.bizAds("district", d)
                // Ads are fetched before the list. If either call throws, neither list is
                // replaced, so the lists from the previous successful load stay on screen. The
                // query is read now, and a blank query is sent as null.
                loadedAds to repository.bizList(d, query.ifBlank { null })
            }.onSuccess { (loadedAds, loadedItems) ->
                ads = loadedAds
                items = loadedItems
            }.onFailure { error = "No se pudieron cargar los negocios" }
            loading = false
        }
    }

    // This reruns whenever the district changes. load() launches into the remembered scope, so the
    // fetch is not tied to this effect's lifetime.
    LaunchedEffect(district) {
        load()
    }

    // Turning off the platform default width lets the content size itself beyond the standard
    // dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        NegociosDialogContent(
            repository = repository,
            district = district,
            scope = scope,
            query = query,
            onQueryChange = { query = it },
            onSearch = { load() },
            onDismiss = onDismiss,
            onOpenOrders = { showOrders = true },
            pageIndex = pageIndex,
            onPageIndexChange = { pageIndex = it },
            loading = loading,
            error = error,
            ads = ads,
            items = items,
            onSelect = { selected = it },
            onOpenCourier = { showCourier = true }
        )
    }

    // Set from the send-message callback; closing the chat clears it.
    if (chatOrderId != null) {
        OrderChatDialog(repository, chatOrderId!!, false) { chatOrderId = null }
    }
    if (showOrders) {
        OrdersListDialog(repository, "mine", null) { showOrders = false }
    }
    if (showCourier) {
        CourierDeliveriesDialog(repository) { showCourier = false }
    }
    // Non-null while a business is chosen; dismissing the detail dialog clears the selection.
    selected?.let { business ->
        BizDetailDialog(
            repository = repository,
            business = business,
            onDismiss = { selected = null },
            onSendMessage = { id, text -> scope.launch { sendOrderMessage(repository, id, text) { chatOrderId = it } } },
            onOpenChat = { id -> scope.launch { openBizChat(repository, id) } }
        )
    }
}

@Composable
private fun BizDetailDialog(
    repository: AuthRepository,
    business: BizBusinessDto,
    onDismiss: () -> Unit,
    onSendMessage: (String, String?) -> Unit,
    onOpenChat: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    var products by remember { mutableStateOf<List<BizProductDto>>(emptyList()) }
    var loadingProducts by remember { mutableStateOf(true) }
    var showPayment by remember { mutableStateOf(false) }
    var showData by remember { mutableStateOf(false) }
    var selectedProduct by remember { mutableStateOf<BizProductDto?>(null) }
    var orderNote by remember { mutableStateOf<String?>(null) }
    // Keyed on the business id, so picking another business reloads its products.
    LaunchedEffect(business.id) {
        loadingProducts = true
        // A failed product fetch shows up as an empty list; no error is surfaced.
        products = runCatching { repository.bizProducts(business.id) }.getOrDefault(emptyList())
        loadingProducts = false
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BizDetailContent(
            business = business,
            products = products,
            loadingProducts = loadingProducts,
            expanded = expanded,
            onExpandedChange = { expanded = it },
            onDismiss = onDismiss,
            onOpenChat = onOpenChat,
            onOrderNoteChange = { orderNote = it },
            onOpenPayment = { showPayment = true },
            onOpenData = { showData = true },
            onSelectProduct = { selectedProduct = it }
        )
    }
    // Paying closes this dialog and sends orderNote. The note is null unless the payment was
    // opened by buying a product.
    if (showPayment) PaymentDialog(business, { showPayment = false }, {
        showPayment = false
        onSendMessage(business.id, orderNote)
    })
    selectedProduct?.let { product ->
        ProductDialog(product, { selectedProduct = null }, {
            // For a price of 1250 minor units this gives "Quiero: <name> · S/ 12.50". The product
            // dialog is closed before payment opens, so only one of them shows.
            orderNote = "Quiero: " + product.name + " · S/ " + formatSoles(product.priceMinor)
            selectedProduct = null
            showPayment = true
        })
    }
    if (showData) BusinessDataDialog(business) { showData = false }
}

@Composable
private fun BusinessCardRow(business: BizBusinessDto, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(16.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(Modifier.fillMaxWidth().padding(MakiSpacing.m), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
                // The logo is used when present; otherwise the business emoji is shown, falling
                // back to a store emoji.
                if (business.logoUrl != null) AsyncImage(business.logoUrl, business.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Text(business.emoji ?: "🏪", style = MaterialTheme.typography.titleLarge)
            }
            Spacer(Modifier.width(MakiSpacing.s))
            Column(Modifier.weight(1f)) {
                Text(business.name, style = MaterialTheme.typography.titleMedium)
                // A description replaces the type label. The verified suffix is added only when
                // the badge equals "verified" exactly.
                Text((business.description ?: typeLabel(business.type)) + if (business.badge == "verified") " · Verificado" else "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun ProductCard(product: BizProductDto, modifier: Modifier = Modifier, onClick: () -> Unit = {}) {
    Surface(modifier = modifier.border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(16.dp)).clickable(onClick = onClick), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
        Column {
            // The square box keeps every card's image area the same height, whatever the photo's
            // shape.
            Box(Modifier.fillMaxWidth().aspectRatio(1f).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
                if (product.photoUrl != null) AsyncImage(product.photoUrl, product.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Text("📦", style = MaterialTheme.typography.headlineSmall)
            }
            Column(Modifier.padding(MakiSpacing.s)) {
                // The name is capped at two lines so long names do not push the price down
                // unevenly.
                Text(product.name, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
                Text("S/ ${formatSoles(product.priceMinor)}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

@Composable
private fun PaymentDialog(business: BizBusinessDto, onDismiss: () -> Unit, onPaid: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(MakiSpacing.m)) {
                Text("Pago para ${business.name}", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(MakiSpacing.s))
                Text("Simulación local de pasarelas. No se conecta a cobros reales hasta tener keys.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(MakiSpacing.m))
                Text("Total demo: S/ 0.00", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(MakiSpacing.m))
                Button(onClick = onPaid, modifier = Modifier.fillMaxWidth()) { Text("Pagar y avisar al vendedor") }
            }
        }
    }
}

@Composable
private fun ProductDialog(product: BizProductDto, onDismiss: () -> Unit, onBuy: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(MakiSpacing.m)) {
                Text(product.name, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(MakiSpacing.s))
                Text(product.description ?: "Sin descripción", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(MakiSpacing.m))
                Text("S/ ${formatSoles(product.priceMinor)}", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(MakiSpacing.m))
                Button(onClick = onBuy, modifier = Modifier.fillMaxWidth()) { Text("Comprar") }
            }
        }
    }
}

@Composable
private fun BusinessDataDialog(business: BizBusinessDto, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(MakiSpacing.m), verticalArrangement = Arrangement.spacedBy(MakiSpacing.s)) {
                Text(business.name, style = MaterialTheme.typography.titleLarge)
                // The street address wins. Otherwise province and district are joined with " · ",
                // skipping nulls. If both are null the join is empty and "Sin dirección" is shown.
                DetailLine("Dirección", business.address ?: listOfNotNull(business.provinceName, business.districtName).joinToString(" · ").ifBlank { "Sin dirección" })
                DetailLine("Contacto", business.contactName ?: "Sin contacto")
                DetailLine("Teléfono", business.contactPhone ?: "Sin teléfono")
                DetailLine("Correo", business.contactEmail ?: "Sin correo")
                DetailLine("Horario", business.hoursLabel ?: "Sin horario")
                DetailLine("Pagos", business.paymentNotes ?: "Sin condiciones publicadas")
                DetailLine("Comisión Maki", business.commissionLabel ?: "A definir")
                DetailLine("Delivery", deliveryLabel(business))
                Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Cerrar") }
            }
        }
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    Column {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The input is in minor units (hundredths): 1250 gives "12.50" and 5 gives "0.05". The decimal
 * separator follows the device's default locale.
 */
private fun formatSoles(priceMinor: Long): String = "%.2f".format(priceMinor / 100.0)

private fun deliveryLabel(business: BizBusinessDto): String {
    // The fee is appended only when it is positive, and never for pickup-only. Any mode other than
    // "delivery" or "both" is treated as pickup-only.
    val fee = if (business.deliveryFeeMinor > 0) " · S/ ${formatSoles(business.deliveryFeeMinor)}" else ""
    return when (business.deliveryMode) {
        "delivery" -> "Solo delivery$fee"
        "both" -> "Recojo y delivery$fee"
        else -> "Solo recojo"
    }
}

/**
 * Unrecognised types fall back to the generic local-business label.
 */
private fun typeLabel(type: String): String = when (type) {
    "food" -> "Comidas"
    "express" -> "Maki Express"
    "health" -> "Salud"
    else -> "Negocio local"
}
