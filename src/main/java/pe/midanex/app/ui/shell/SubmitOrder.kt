package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizOrderInput

internal suspend fun submitOrder(
    repository: AuthRepository,
    bizId: String,
    note: String,
    openOrderId: MutableState<String?>,
) {
    // Any failure leaves openOrderId unchanged. Only a created order sets it.
    runCatching { repository.bizCreateOrder(bizId, BizOrderInput(note)) }
        .getOrNull()
        ?.let { openOrderId.value = it.id }
}
