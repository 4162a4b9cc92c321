/*
 * Shows one order's chat and a list of orders as full-screen dialogs backed by AuthRepository.
 * OrdersListDialog loads either a business's received orders or the user's own orders. Tapping a
 * row stores its id in openOrderId, which replaces the list with OrderChatDialog; closing the chat
 * clears the id and reloads the list. OrderChatDialog keeps order, messages, loading and error in
 * remembered state and fills them through reloadOrderChat on a coroutine scope tied to the
 * composition. The courier assignment dialog appears only after an order has loaded and while
 * showAssign is true.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizOrderDto
import pe.midanex.app.data.BizOrderMessageDto
import pe.midanex.app.ui.components.MakiListRow
import pe.midanex.app.ui.theme.MakiSpacing

/** Chat de un pedido (cliente o negocio). */
@Composable
fun OrderChatDialog(
    repository: AuthRepository,
    orderId: String,
    isBusiness: Boolean,
    onDismiss: () -> Unit,
) {
    val order = remember { mutableStateOf<BizOrderDto?>(null) }
    val messages = remember { mutableStateOf<List<BizOrderMessageDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    val showAssign = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Declaring reload locally lets the launch effect and the assign dialog's callback share the
    // same state holders.
    fun reload() = reloadOrderChat(scope, repository, orderId, order, messages, error, loading)

    // Keyed on orderId, so the first load runs when the dialog enters composition and runs again
    // if a different orderId is passed.
    LaunchedEffect(orderId) {
        reload()
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        OrderChatContent(onDismiss, loading, error, order, messages, scope, repository, orderId, isBusiness, draft, showAssign)
    }
    // The assign dialog is composed beside the chat dialog rather than inside it, and it needs the
    // businessId of the loaded order. Its last lambda calls reload, which fetches the order and
    // messages again.
    order.value?.let { o ->
        if (showAssign.value) AssignCourierDialog(repository, o.businessId, orderId, { showAssign.value = false }, { reload() })
    }
}

// Pedido y mensajes se actualizan solo si ambas cargas tienen éxito; a later success clears an
// earlier error, so the chat shows again.
internal fun reloadOrderChat(
    scope: CoroutineScope,
    repository: AuthRepository,
    orderId: String,
    order: MutableState<BizOrderDto?>,
    messages: MutableState<List<BizOrderMessageDto>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // loading is set to false after either outcome, so the spinner stops even when both requests
    // fail.
    scope.launch {
        runCatching {
            // Both requests run one after the other inside one runCatching, and the results form a
            // Pair that is destructured as (o, m). If the messages call throws, the order that was
            // already fetched is discarded too.
            repository.bizOrder(orderId) to repository.bizOrderMessages(orderId)
        }.onSuccess { (o, m) ->
            order.value = o
            messages.value = m
            error.value = null
        }.onFailure { error.value = "No se pudo cargar el pedido" }
        loading.value = false
    }
}

@Composable
internal fun OrderMessageBubble(dto: BizOrderMessageDto, isClient: Boolean) {
    // With isClient true and body "Hola", the text reads "Cliente: Hola".
    Text(
        text = (if (isClient) "Cliente" else "Negocio") + ": " + dto.body,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
fun OrdersListDialog(
    repository: AuthRepository,
    mode: String,
    businessId: String?,
    onDismiss: () -> Unit,
) {
    val orders = remember { mutableStateOf<List<BizOrderDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val openOrderId = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun reload() {
        scope.launch {
            // Setting loading back to true shows the spinner again when the list reloads after a
            // chat closes.
            loading.value = true
            orders.value = runCatching {
                // The business mode uses the business endpoint only when businessId is non-null;
                // "business" with a null id falls back to bizMyOrders. Any failure becomes an
                // empty list, which the content then shows as "Aún no hay pedidos."
                if (mode == "business" && businessId != null) repository.bizBusinessOrders(businessId)
                else repository.bizMyOrders()
            }.getOrElse { emptyList() }
            loading.value = false
        }
    }

    // The Unit key makes this load run once while the dialog stays composed. It is called before
    // the early return below, so opening a chat does not restart it.
    LaunchedEffect(Unit) { reload() }

    openOrderId.value?.let { oid ->
        OrderChatDialog(repository, oid, isBusiness = mode == "business") {
            openOrderId.value = null
            reload()
        }
        // The early return takes the list dialog out of composition while a chat is open, so only
        // one of the two dialogs shows at a time.
        return
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            OrdersListDialogContent(onDismiss, mode, loading, orders, openOrderId)
        }
    }
}

/** List of the buyer's orders ("mine") or of the business' orders; tapping one opens its chat. */
@Composable
internal fun OrdersListDialogContent(
    onDismiss: () -> Unit,
    mode: String,
    loading: MutableState<Boolean>,
    orders: MutableState<List<BizOrderDto>>,
    openOrderId: MutableState<String?>,
) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(MakiSpacing.s), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
            }
            Text(if (mode == "business") "Pedidos recibidos" else "Mis pedidos", style = MaterialTheme.typography.titleLarge)
        }
        // weight(1f) gives the scrolling area all the height left below the header row.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = MakiSpacing.s)) {
            when {
                loading.value -> CircularProgressIndicator(Modifier.padding(MakiSpacing.l))
                orders.value.isEmpty() -> Text("Aún no hay pedidos.", Modifier.padding(MakiSpacing.l))
                else -> orders.value.forEach { o ->
                    val state = when {
                        // The closed status is checked first, so an order with status "closed" and
                        // closeRequested true is shown as "Cerrado".
                        o.status == "closed" -> "Cerrado"
                        o.closeRequested -> "Cierre pedido"
                        else -> "Abierto"
                    }
                    // A null note falls back to "Pedido". take(10) keeps at most the first ten
                    // characters of createdAt, so a shorter string is shown whole.
                    MakiListRow(o.note ?: "Pedido", "$state · ${o.createdAt.take(10)}", onClick = { openOrderId.value = o.id })
                }
            }
        }
    }
}
