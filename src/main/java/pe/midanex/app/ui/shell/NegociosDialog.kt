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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizAdSlotDto
import pe.midanex.app.data.BizBusinessDto
import pe.midanex.app.data.BizProductDto
import pe.midanex.app.ui.components.MakiBottomSpace
import pe.midanex.app.ui.components.MakiDangerButton
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.components.MakiSecondaryButton
import pe.midanex.app.ui.theme.MakiSpacing

@Composable
fun NegociosDialog(
    repository: AuthRepository,
    district: String?,
    onDismiss: () -> Unit
) {
    val ads = remember { mutableStateOf<List<BizAdSlotDto>>(emptyList()) }
    val items = remember { mutableStateOf<List<BizBusinessDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Only the query is saveable. The other state resets after recreation, and the effect below
    // then reloads using the restored query.
    val query = rememberSaveable { mutableStateOf("") }
    val selected = remember { mutableStateOf<BizBusinessDto?>(null) }
    val tab = remember { mutableStateOf(0) }
    val chatOrderId = remember { mutableStateOf<String?>(null) }
    val showOrders = remember { mutableStateOf(false) }
    val showCourier = remember { mutableStateOf(false) }
    // Message of an action on the business detail that did not go through.
    val actionError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // This reruns whenever the district changes. loadBusinesses launches into the remembered
    // scope, so the fetch is not tied to this effect's lifetime.
    LaunchedEffect(district) {
        loadBusinesses(scope, repository, district, query, loading, error, items, ads)
    }

    // Turning off the platform default width lets the content size itself beyond the standard
    // dialog width. The content treats a blank district as none.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        NegociosDialogSurface(
            repository, district.orEmpty(), scope, query, onDismiss, tab, loading, error, ads, items, selected,
            showOrders, showCourier,
        )()
    }

    // Set from the send-message callback; closing the chat clears it.
    if (chatOrderId.value != null) {
        OrderChatDialog(repository, chatOrderId.value!!, false) { chatOrderId.value = null }
    }
    if (showOrders.value) {
        OrdersListDialog(repository, "mine", null) { showOrders.value = false }
    }
    if (showCourier.value) {
        CourierDeliveriesDialog(repository) { showCourier.value = false }
    }
    // Non-null while a business is chosen; dismissing the detail dialog clears the selection.
    selected.value?.let { business ->
        BizDetailDialog(
            repository = repository,
            business = business,
            onDismiss = { selected.value = null },
            onSendMessage = { id, note -> scope.launch { submitOrder(repository, id, note, chatOrderId, actionError) } },
            onOpenChat = { id -> scope.launch { runCatching { openBizChat(repository, id) }.onFailure { actionError.value = "No se pudo abrir el chat. Intenta de nuevo." } } }
        )
    }
    actionError.value?.let { message ->
        Dialog(onDismissRequest = { actionError.value = null }) {
            Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
                Column(Modifier.padding(MakiSpacing.m)) {
                    Text(message)
                    TextButton(onClick = { actionError.value = null }) { Text("Cerrar") }
                }
            }
        }
    }
}

/** Loads ads and businesses for the district; the query is read when the list is requested. */
internal fun loadBusinesses(
    scope: CoroutineScope,
    repository: AuthRepository,
    district: String?,
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    items: MutableState<List<BizBusinessDto>>,
    ads: MutableState<List<BizAdSlotDto>>,
) {
    val d = district
    // Without a district no request is made. Loading is switched off and the lists keep their
    // current values, which are empty on first entry.
    if (d.isNullOrBlank()) {
        loading.value = false
        return
    }
    scope.launch {
        loading.value = true
        error.value = null
        runCatching {
            val loadedAds = repository.bizAds("district", d)
            // Ads are fetched before the list. If either call throws, neither list is
            // replaced, so the lists from the previous successful load stay on screen. The
            // query is read now, and a blank query is sent as null.
            loadedAds to repository.bizList(d, query.value.ifBlank { null })
        }.onSuccess { (loadedAds, loadedItems) ->
            ads.value = loadedAds
            items.value = loadedItems
        }.onFailure { error.value = "No se pudieron cargar los negocios" }
        loading.value = false
    }
}

/**
 * Opens (or finds) the direct chat with the business owner; it then shows among the conversations
 * in Chats. A failure is passed on to the caller.
 */
internal suspend fun openBizChat(repository: AuthRepository, businessId: String) {
    repository.chatCreateConversation(repository.bizGet(businessId).userId)
}

@Composable
private fun BizDetailDialog(
    repository: AuthRepository,
    business: BizBusinessDto,
    onDismiss: () -> Unit,
    onSendMessage: (String, String) -> Unit,
    onOpenChat: (String) -> Unit
) {
    val products = remember { mutableStateOf<List<BizProductDto>>(emptyList()) }
    val loadingProducts = remember { mutableStateOf(true) }
    val showPayment = remember { mutableStateOf(false) }
    val showData = remember { mutableStateOf(false) }
    val selectedProduct = remember { mutableStateOf<BizProductDto?>(null) }
    val orderNote = remember { mutableStateOf("") }
    val reported = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on the business id, so picking another business reloads its products.
    LaunchedEffect(business.id) {
        loadingProducts.value = true
        // A failed product fetch shows up as an empty list; no error is surfaced.
        products.value = runCatching { repository.bizProducts(business.id) }.getOrDefault(emptyList())
        loadingProducts.value = false
    }
    // A blank reason is sent as none. A failed report leaves the form, so it can be sent again.
    val onReport: (String) -> Unit = { reason ->
        scope.launch {
            runCatching { repository.bizReport(business.id, reason.ifBlank { null }) }.onSuccess { reported.value = true }
        }
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BizDetailDialogSurface(
            onDismiss, business, onReport, products, loadingProducts, selectedProduct, orderNote, showPayment, showData,
            reported, onOpenChat,
        )()
    }
    // Paying closes this dialog and sends orderNote: the text written in the detail, or the one
    // set by buying a product.
    if (showPayment.value) PaymentDialog(business, { showPayment.value = false }, {
        showPayment.value = false
        onSendMessage(business.id, orderNote.value)
    })
    selectedProduct.value?.let { product ->
        ProductDialog(product, { selectedProduct.value = null }, {
            // For a price of 1250 minor units this gives "Quiero: <name> · S/ 12.50". The product
            // dialog is closed before payment opens, so only one of them shows.
            orderNote.value = "Quiero: " + product.name + " · S/ " + formatSoles(product.priceMinor)
            selectedProduct.value = null
            showPayment.value = true
        })
    }
    if (showData.value) BusinessDataDialog(business) { showData.value = false }
}

/**
 * Business detail: header, data sheet and chat actions, the product grid, the order note and the
 * report form. Every state is the caller's; buying, paying and the data sheet open from the caller.
 */
@Composable
internal fun BizDetailDialogBody(
    onDismiss: () -> Unit,
    business: BizBusinessDto,
    onReport: (String) -> Unit,
    products: MutableState<List<BizProductDto>>,
    loadingProducts: MutableState<Boolean>,
    selectedProduct: MutableState<BizProductDto?>,
    orderNote: MutableState<String>,
    showPay: MutableState<Boolean>,
    showData: MutableState<Boolean>,
    reported: MutableState<Boolean>,
    onOpenChat: (String) -> Unit,
) {
    var reporting by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf("") }
    var chatOpened by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(MakiSpacing.s), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
            }
            Text(business.name, style = MaterialTheme.typography.titleLarge)
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = MakiSpacing.l, vertical = MakiSpacing.s),
            verticalArrangement = Arrangement.spacedBy(MakiSpacing.m)
        ) {
            Text(business.description ?: typeLabel(business.type), color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (!business.isOpen) Text("Cerrado por ahora", color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(MakiSpacing.s)) {
                MakiSecondaryButton("Datos del negocio", onClick = { showData.value = true })
                MakiSecondaryButton("Chatear", onClick = { chatOpened = true; onOpenChat(business.id) })
            }
            if (chatOpened) Text("Tu chat con el negocio está en Chats.", style = MaterialTheme.typography.bodySmall)
            Text("Productos", style = MaterialTheme.typography.titleMedium)
            when {
                loadingProducts.value -> CircularProgressIndicator(Modifier.padding(MakiSpacing.m))
                products.value.isEmpty() -> Text("Este negocio aún no publica productos.", style = MaterialTheme.typography.bodyMedium)
                // Two cards a row; an odd last card keeps half the width.
                else -> products.value.chunked(2).forEach { pair ->
                    Row(horizontalArrangement = Arrangement.spacedBy(MakiSpacing.s)) {
                        pair.forEach { product -> ProductCard(product, Modifier.weight(1f)) { selectedProduct.value = product } }
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
            OutlinedTextField(
                orderNote.value, { orderNote.value = it }, label = { Text("Tu pedido (nota para el vendedor)") },
                modifier = Modifier.fillMaxWidth()
            )
            MakiPrimaryButton("Hacer pedido", onClick = { showPay.value = true }, enabled = orderNote.value.isNotBlank())
            when {
                reported.value -> Text("Reporte enviado. Gracias por avisarnos.", style = MaterialTheme.typography.bodySmall)
                reporting -> {
                    OutlinedTextField(reason, { reason = it }, label = { Text("Motivo del reporte") }, modifier = Modifier.fillMaxWidth())
                    MakiDangerButton("Enviar reporte", onClick = { onReport(reason.trim()) })
                }
                else -> TextButton(onClick = { reporting = true }) { Text("Reportar negocio") }
            }
            MakiBottomSpace()
        }
    }
}

@Composable
internal fun BusinessCardRow(business: BizBusinessDto, onClick: () -> Unit) {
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
            BusinessDataDialogColumn(business, onDismiss)()
        }
    }
}

@Composable
internal fun DetailLine(label: String, value: String) {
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

internal fun deliveryLabel(business: BizBusinessDto): String {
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
