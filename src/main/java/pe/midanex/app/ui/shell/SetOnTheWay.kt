package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizOrderDto

/** Marks the order as on the way, then reloads the deliveries whether or not the update succeeded. */
internal fun setOnTheWay(
    repository: AuthRepository,
    dto: BizOrderDto,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    orders: MutableState<List<BizOrderDto>>,
): suspend CoroutineScope.() -> Unit = {
    runCatching { repository.bizSetDelivery(dto.id, "on_the_way") }
    reloadCourierDeliveries(scope, loading, repository, orders)
}
