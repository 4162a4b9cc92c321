/*
 * Shows one courier order as a card with its note, order status and delivery status, plus two
 * buttons that change the delivery status. Both buttons start work on the caller's scope and pass
 * on the shared loading and orders states.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizOrderDto
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.components.MakiSecondaryButton
import pe.midanex.app.ui.theme.MakiSpacing

@Composable
fun CourierDeliveryActions(
    dto: BizOrderDto,
    scope: CoroutineScope,
    repository: AuthRepository,
    loading: MutableState<Boolean>,
    orders: MutableState<List<BizOrderDto>>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(MakiSpacing.m),
        verticalArrangement = Arrangement.spacedBy(MakiSpacing.s),
    ) {
        // A null note falls back to the title "Pedido".
        Text(dto.note ?: "Pedido", style = MaterialTheme.typography.titleMedium)
        // A null delivery status shows as "pendiente".
        Text(
            "Estado: ${dto.status} · entrega: ${dto.deliveryStatus ?: "pendiente"}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        MakiSecondaryButton(
            "En camino",
            onClick = { scope.launch(block = setOnTheWay(repository, dto, scope, loading, orders)) },
        )
        MakiPrimaryButton(
            "Entregado",
            onClick = {
                scope.launch {
                    // A failed update is ignored; the list is reloaded either way.
                    runCatching { repository.bizSetDelivery(dto.id, "delivered") }
                    // This runs in the same coroutine after bizSetDelivery returns or throws, so
                    // the reload starts only once the update call has finished.
                    reloadCourierDeliveries(scope, loading, repository, orders)
                }
            },
        )
    }
}
