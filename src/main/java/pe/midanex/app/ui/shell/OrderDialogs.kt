package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizOrderDto
import pe.midanex.app.data.BizOrderMessageDto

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

    // Pedido y mensajes se actualizan solo si ambas cargas tienen éxito
    fun reload() {
        scope.launch {
            runCatching {
                // Both requests run one after the other. If either throws, neither the order nor
                // the messages change.
                repository.bizOrder(orderId) to repository.bizOrderMessages(orderId)
            }.onSuccess { (o, m) ->
                order.value = o
                messages.value = m
            }.onFailure { error.value = "No se pudo cargar el pedido" }
            // Runs after both success and failure, so the spinner always stops.
            loading.value = false
        }
    }

    LaunchedEffect(orderId) {
        reload()
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            OrderChatDialogContent(
                onDismiss, isBusiness, order.value, messages.value, error.value, loading.value, draft, showAssign, scope, repository, orderId,
            )
        }
    }
    // The assign dialog needs the order's business id, so it cannot open until the order has
    // loaded. A successful assignment reloads the chat.
    order.value?.let { o ->
        if (showAssign.value) AssignCourierDialog(repository, o.businessId, orderId, { showAssign.value = false }, { reload() })
    }
}

@Composable
private fun OrderMessageBubble(dto: BizOrderMessageDto, isClient: Boolean) {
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
            loading.value = true
            // A failed load leaves an empty list, the same as having no orders.
            orders.value = runCatching {
                // Business mode without a business id falls back to the user's own orders.
                if (mode == "business" && businessId != null) repository.bizBusinessOrders(businessId)
                else repository.bizMyOrders()
            }.getOrElse { emptyList() }
            loading.value = false
        }
    }

    // Keyed on Unit, so a change of mode or business id does not reload.
    LaunchedEffect(Unit) { reload() }

    openOrderId.value?.let { oid ->
        OrderChatDialog(repository, oid, isBusiness = mode == "business") {
            openOrderId.value = null
            reload()
        }
        // While an order is open only its chat dialog is composed and the list dialog is skipped.
        // Closing the chat clears the id and reloads the list.
        return
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            OrdersListDialogContent(onDismiss, mode, loading, orders, openOrderId)
        }
    }
}
