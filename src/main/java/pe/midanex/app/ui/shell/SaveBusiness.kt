/*
 * Saves the shop form: it turns the delivery fee into cents, creates the business first when none
 * is loaded yet, then sends every form field as a patch. On success it calls reload with the same
 * state holders and then onChanged. On failure it sets a fixed error message instead. The saving
 * flag is raised before this work and lowered after either outcome.
 */
package pe.midanex.app.ui.shell

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizBusinessDto
import pe.midanex.app.data.BizCreateBody
import pe.midanex.app.data.BizPatchBody
import pe.midanex.app.data.BizProductDto

private suspend fun saveBusiness(
    repository: AuthRepository,
    type: MutableState<String>,
    name: MutableState<String>,
    description: MutableState<String>,
    address: MutableState<String>,
    phone: MutableState<String>,
    account: MutableState<String>,
    cci: MutableState<String>,
    yape: MutableState<String>,
    emoji: MutableState<String>,
    department: String,
    isOpen: MutableState<Boolean>,
    openTime: MutableState<String>,
    closeTime: MutableState<String>,
    deliveryMode: MutableState<String>,
    deliveryFee: MutableState<String>,
    mine: MutableState<BizBusinessDto?>,
    pendingLogoUri: MutableState<Uri?>,
    logoKey: MutableState<String>,
    logoUrl: MutableState<String?>,
    products: MutableState<List<BizProductDto>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    scope: CoroutineScope,
    onChanged: () -> Unit,
) {
    // Clearing error here means a message from an earlier attempt never outlives a new save.
    saving.value = true
    error.value = null

    runCatching {
        // A blank or non-numeric fee becomes 0. A decimal comma reads as a dot, and the cents are
        // rounded, so "0.29" gives 29 (truncating gave 28).
        val fee = deliveryFee.value.trim().replace(",", ".").toDoubleOrNull() ?: 0.0
        val cents = Math.round(fee * 100)

        // Crea el negocio si aún no existe
        val business = mine.value
        // When mine is null, the created business goes into mine at once. A later retry then
        // patches it instead of creating a second one, even if the patch below fails.
        val id = business?.id ?: repository.bizCreate(
            BizCreateBody(
                type = type.value,
                name = name.value.trim(),
                description = nullIfBlank(description.value),
                department = department,
                address = nullIfBlank(address.value),
                phone = nullIfBlank(phone.value),
                accountNumber = nullIfBlank(account.value),
                cci = nullIfBlank(cci.value),
                yapeNumber = nullIfBlank(yape.value),
                emoji = nullIfBlank(emoji.value),
            ),
        ).also { mine.value = it }.id

        // The patch repeats the fields already sent at creation and adds the ones creation lacks:
        // logo key, hours, delivery mode, fee and the open flag.
        repository.bizPatch(
            id,
            BizPatchBody(
                name = name.value.trim(),
                description = nullIfBlank(description.value),
                address = nullIfBlank(address.value),
                phone = nullIfBlank(phone.value),
                accountNumber = nullIfBlank(account.value),
                cci = nullIfBlank(cci.value),
                yapeNumber = nullIfBlank(yape.value),
                emoji = nullIfBlank(emoji.value),
                logoKey = logoKey.value,
                openTime = nullIfBlank(openTime.value),
                closeTime = nullIfBlank(closeTime.value),
                deliveryMode = deliveryMode.value,
                deliveryFeeCents = cents,
                isOpen = isOpen.value,
            ),
        )
    }.onSuccess {
        // reload receives the same holders the form reads from, together with the loading and
        // error flags.
        reload(
            scope,
            loading,
            error,
            repository,
            mine,
            type,
            name,
            description,
            address,
            phone,
            account,
            cci,
            yape,
            emoji,
            isOpen,
            openTime,
            closeTime,
            deliveryMode,
            deliveryFee,
            logoUrl,
            logoKey,
            pendingLogoUri,
            products,
        )

        onChanged()
    }.onFailure {
        // The message is fixed and the thrown cause is not kept. A failure in either the create
        // call or the patch call ends up here.
        error.value = "No se pudo guardar"
    }

    // This line runs after both outcomes, because runCatching has already captured any exception
    // by this point.
    saving.value = false
}
