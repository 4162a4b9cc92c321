/*
 * Adds a courier by phone to a business, reports any failure through the shared error state, then
 * clears the phone field and reloads the courier list.
 */
package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizCourierDto

// Affiliates the courier with phone number p, then clears the input and reloads the list.
internal suspend fun affiliateCourier(
    error: MutableState<String?>,
    repository: AuthRepository,
    businessId: String,
    p: String,
    phone: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    couriers: MutableState<List<BizCourierDto>>,
) {
    // runCatching keeps a thrown exception from escaping, so a failure only sets the message
    // below.
    error.value = null; val result = runCatching { repository.bizAddCourier(businessId, p) }
    result.onFailure { error.value = "No se pudo afiliar (usa formato +51...)" }
    // Runs even after a failed add.
    phone.value = ""; repartidoresDialogReload(scope, loading, repository, businessId, couriers)
}
