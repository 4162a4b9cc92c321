/*
 * Renders the business-detail dialog body on a full-screen Material surface, passing along the
 * callbacks and state holders its caller gives it. The fields are MutableState objects, not plain
 * values, so the body reads and writes the caller's own state directly. Changes made inside, such
 * as the selected product, the order note, the pay and data flags or the reported flag, are
 * therefore seen by the caller and trigger recomposition. Calling an instance like a function from
 * composable code draws it.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import pe.midanex.app.data.BizBusinessDto
import pe.midanex.app.data.BizProductDto

/** Conversion from lambda syntax in NegociosDialog.kt. */
internal class BizDetailDialogSurface(
    private val onDismiss: () -> Unit,
    private val business: BizBusinessDto,
    private val onReport: (String) -> Unit,
    private val products: MutableState<List<BizProductDto>>,
    private val loadingProducts: MutableState<Boolean>,
    private val selectedProduct: MutableState<BizProductDto?>,
    private val orderNote: MutableState<String>,
    private val showPay: MutableState<Boolean>,
    private val showData: MutableState<Boolean>,
    private val reported: MutableState<Boolean>,
    private val onOpenChat: (String) -> Unit
) {
    
        @Composable
        operator fun invoke()
        {
            // The surface fills the screen with the theme surface colour, so the body draws over
            // an opaque background.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.surface,
            ) {
                // Every argument is forwarded by name and unchanged, so the body shares the same
                // state objects as the caller.
                BizDetailDialogBody(
                    onDismiss = onDismiss,
                    business = business,
                    onReport = onReport,
                    products = products,
                    loadingProducts = loadingProducts,
                    selectedProduct = selectedProduct,
                    orderNote = orderNote,
                    showPay = showPay,
                    showData = showData,
                    reported = reported,
                    onOpenChat = onOpenChat
                )
            }
        }
}
