package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizOrderInput
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun submitOrder(
    repository: AuthRepository,
    bizId: String,
    note: String,
    openOrderId: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Any failure leaves openOrderId unchanged and is reported through error. Only a created order
    // sets it.
    runCatching { repository.bizCreateOrder(bizId, BizOrderInput(note)) }
        .onFailure {
            if (it is CancellationException) throw it
            error.value = "No se pudo enviar el pedido. Intenta de nuevo."
        }
        .getOrNull()
        ?.let { openOrderId.value = it.id }
}
