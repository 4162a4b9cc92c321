/*
 * Renders the business listing dialog's content on a full-screen surface, holding the repository,
 * district, coroutine scope and every shared state holder its caller passes in. Because the query,
 * tab, loading, error, ads, items, selection and the my-orders and deliveries flags are
 * MutableState objects, the content can load data and switch views by writing to them. Those
 * writes recompose both the content and the caller.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizAdSlotDto
import pe.midanex.app.data.BizBusinessDto

/** Conversion from lambda syntax in NegociosDialog.kt. */
internal class NegociosDialogSurface(
    private val repository: AuthRepository,
    private val district: String,
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val tab: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val ads: MutableState<List<BizAdSlotDto>>,
    private val items: MutableState<List<BizBusinessDto>>,
    private val selected: MutableState<BizBusinessDto?>,
    private val showMyOrders: MutableState<Boolean>,
    private val showDeliveries: MutableState<Boolean>
) {
    
        @Composable
        operator fun invoke()
        {
            // The opaque theme surface keeps the content from showing whatever is drawn beneath
            // the dialog.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.surface,
            ) {
                // The scope is passed so the content can start repository calls that outlive a
                // single composition pass.
                NegociosDialogContent(
                    repository = repository,
                    district = district,
                    scope = scope,
                    query = query,
                    onDismiss = onDismiss,
                    tab = tab,
                    loading = loading,
                    error = error,
                    ads = ads,
                    items = items,
                    selected = selected,
                    showMyOrders = showMyOrders,
                    showDeliveries = showDeliveries
                )
            }
        }
}
