/*
 * Shows a full-screen picker for assigning a courier to one order: a header with a back button,
 * then a scrolling area that shows a spinner, a hint or one clickable card per courier. The caller
 * owns and fills the couriers list and the loading flag, and this composable only reads them.
 * Tapping a card starts bizAssignCourier on the caller's scope with that courier's user id. On
 * success it calls onAssigned and then onDismiss; on failure it sets an error message above the
 * list.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizCourierDto
import pe.midanex.app.ui.theme.MakiSpacing

/**
 * Every assignment request reuses orderId unchanged, and the caller's scope decides how long a
 * started request can keep running.
 */
@Composable
internal fun AssignCourierSheet(
    orderId: String,
    repository: AuthRepository,
    scope: CoroutineScope,
    couriers: MutableState<List<BizCourierDto>>,
    loading: MutableState<Boolean>,
    onAssigned: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(MakiSpacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back calls onDismiss straight away and does not touch a request that is already
            // running.
            IconButton(onClick = onDismiss) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
            }
            Text("Asignar repartidor", style = MaterialTheme.typography.titleLarge)
        }
        // Message shown when the last assignment attempt did not go through.
        val assignError = remember { mutableStateOf<String?>(null) }
        // Only couriers linked to a user account can be assigned.
        val affiliated = couriers.value.filter { it.courierUserId != null }
        // weight(1f) gives the list all the height left under the header, so it scrolls inside
        // that space and does not push the header off screen.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = MakiSpacing.l, vertical = MakiSpacing.s),
            verticalArrangement = Arrangement.spacedBy(MakiSpacing.s),
        ) {
            // The error sits above whichever branch is shown, so it stays visible through a reload
            // until the next tap clears it.
            assignError.value?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
            }
            when {
                // The loading check comes first, so an empty list shows the spinner, not the
                // no-couriers hint, while it is being fetched.
                loading.value -> CircularProgressIndicator(Modifier.padding(MakiSpacing.m))
                affiliated.isEmpty() -> Text(
                    "No hay repartidores con cuenta para asignar. Afílialos en «Mi negocio → Repartidores».",
                    style = MaterialTheme.typography.bodyMedium,
                )
                else -> affiliated.forEach { dto ->
                    val onClick = remember(dto, scope, repository, orderId, onAssigned, onDismiss) { {
                        // Copying the id into a local val lets the null check narrow it to a
                        // non-null value for the call below.
                        val uid = dto.courierUserId
                        if (uid != null) {
                            scope.launch {
                                // onAssigned and onDismiss run only when the assignment
                                // succeeds; otherwise the sheet stays open with an error.
                                assignError.value = null
                                // Any exception thrown by the call leads to the failure branch,
                                // and the call's return value is not used.
                                runCatching { repository.bizAssignCourier(orderId, uid) }
                                    .onSuccess {
                                        onAssigned()
                                        onDismiss()
                                    }
                                    .onFailure {
                                        assignError.value = "No se pudo asignar el repartidor. Inténtalo de nuevo."
                                    }
                            }
                        }
                    } }
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(16.dp))
                            .clickable(onClick = onClick),
                        shape = RoundedCornerShape(16.dp),
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        CourierCardContent(dto)
                    }
                }
            }
        }
    }
}
