/*
 * Renders a full-screen chat for one order: a header with a close button, a scrolling middle area
 * with the order note and its messages, and a bottom action panel. All state lives in MutableState
 * holders owned by the caller. This composable edits only the text input and the assign flag
 * itself, and passes the other holders to suspend helpers launched on the caller's scope. Which
 * actions appear depends on asSeller, the order status and its closeRequested flag. The action
 * panel is keyed only on order being non-null, so it stays visible while loading or while an error
 * is shown.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizOrderDto
import pe.midanex.app.data.BizOrderMessageDto
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.components.MakiSecondaryButton
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Parameters are state holders rather than plain values so the launched helpers can write results
 * back, which recomposes this content.
 */
@Composable
internal fun OrderChatDialogContent(
    onDismiss: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    order: MutableState<BizOrderDto?>,
    messages: MutableState<List<BizOrderMessageDto>>,
    scope: CoroutineScope,
    repository: AuthRepository,
    orderId: String,
    asSeller: Boolean,
    input: MutableState<String>,
    showAssign: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(MakiSpacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onDismiss runs directly with no confirmation, and the null contentDescription leaves
            // the icon without a label for screen readers.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = null)
            }
            Text(
                text = "Pedido",
                style = MaterialTheme.typography.titleLarge,
            )
        }

        // weight(1f) gives this column all the height left after the header and the action panel,
        // so only the middle area scrolls while the other two stay in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = MakiSpacing.l, vertical = MakiSpacing.s),
            verticalArrangement = Arrangement.spacedBy(MakiSpacing.s),
        ) {
            // Loading takes precedence over error: if both are set, only the spinner shows and the
            // note and messages are hidden.
            if (loading.value) {
                CircularProgressIndicator(modifier = Modifier.padding(MakiSpacing.m))
            } else if (error.value != null) {
                // The !! relies on the null check in the condition just above.
                Text(error.value!!, color = MaterialTheme.colorScheme.error)
            } else {
                val o = order.value
                // The note line needs both a loaded order and a non-null note, while the messages
                // below render even when order is still null.
                if (o?.note != null) {
                    Text(
                        "Pedido: ${o.note}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                messages.value.forEach { m ->
                    // Flags messages sent by the order's buyer
                    val isSystem = m.senderUserId == order.value?.buyerUserId
                    OrderMessageBubble(m, isSystem)
                }
            }
        }

        val o = order.value
        if (o != null) {
            // Actions on an open order: sellers request closing, buyers answer the request
            Column(
                modifier = Modifier.padding(MakiSpacing.m),
                verticalArrangement = Arrangement.spacedBy(MakiSpacing.s),
            ) {
                // Only the exact string "closed" counts as closed. Any other status value shows
                // the composer and the actions.
                if (o.status == "closed") {
                    Text(
                        "Pedido cerrado.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    OutlinedTextField(
                        modifier = Modifier.fillMaxWidth(),
                        value = input.value,
                        onValueChange = { input.value = it },
                        label = { Text("Mensaje") },
                    )
                    // The button stays disabled until the input holds a non-whitespace character.
                    // The trimmed text is captured before the launch, so typing after the tap does
                    // not change what is passed on.
                    MakiPrimaryButton(
                        text = "Enviar",
                        enabled = input.value.isNotBlank(),
                        onClick = {
                            val text = input.value.trim()
                            scope.launch {
                                sendOrderMessage(
                                    repository,
                                    orderId,
                                    text,
                                    input,
                                    scope,
                                    order,
                                    messages,
                                    error,
                                    loading,
                                )
                            }
                        },
                    )
                    // The seller's close request is hidden while closeRequested is already true.
                    if (asSeller && !o.closeRequested) {
                        MakiSecondaryButton(
                            text = "Pedir cierre",
                            onClick = {
                                scope.launch {
                                    // The close and vote helpers get the same state holders as
                                    // sending, minus input, because they carry no typed text.
                                    closeOrderRequest(repository, orderId, scope, order, messages, error, loading)
                                }
                            },
                        )
                    }
                    // Assigning a courier is not gated on closeRequested, only on the order not
                    // being closed. It just flips showAssign, and whatever reads that flag belongs
                    // to the caller.
                    if (asSeller) {
                        MakiSecondaryButton(
                            text = "Asignar repartidor",
                            onClick = { showAssign.value = true },
                        )
                    }
                    // Buyers see accept and reject only once a close request exists. A buyer on an
                    // open order without one gets just the message composer.
                    if (!asSeller && o.closeRequested) {
                        MakiPrimaryButton(
                            text = "Aceptar cierre",
                            onClick = {
                                scope.launch {
                                    approveCloseVote(repository, orderId, scope, order, messages, error, loading)
                                }
                            },
                        )
                        MakiSecondaryButton(
                            text = "Rechazar cierre",
                            onClick = {
                                scope.launch {
                                    rejectCloseVote(repository, orderId, scope, order, messages, error, loading)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
