/*
 * Renders the screen where a user publishes a business and, once it exists, edits it and manages
 * its product catalog. Every form field is remembered Compose state. reload fetches the user's
 * first business through the repository, copies it into those fields with applyToForm and fetches
 * its products; it runs once when the composable enters composition. Image pickers upload the
 * chosen picture right away and keep only the returned key until a later save or product creation
 * sends it. Saving creates the business when none is loaded, then patches it, then reloads so the
 * form shows the server's values.
 */
package pe.midanex.app.ui.shell

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.BizBusinessDto
import pe.midanex.app.data.BizCreateBody
import pe.midanex.app.data.BizPatchBody
import pe.midanex.app.data.BizProductInput
import pe.midanex.app.data.BizProductDto
import pe.midanex.app.ui.components.MakiCollapsibleGroup
import pe.midanex.app.ui.components.MakiPrimaryButton
import pe.midanex.app.ui.components.MakiSecondaryButton
import pe.midanex.app.ui.components.MakiBottomSpace
import pe.midanex.app.ui.theme.MakiSpacing

/** Publicación del negocio del usuario y, si ya publicó, gestión de productos. */
@Composable
fun MiNegocioSection(repository: AuthRepository, district: String?, onSaved: () -> Unit = {}) {
    // Stays null until reload finds a business. Whether it is null switches the screen between
    // publish mode and edit mode, and the open switch, the order and courier buttons and the
    // product group appear only when it is set.
    var mine by remember { mutableStateOf<BizBusinessDto?>(null) }
    // Starts true so the first frame shows the spinner rather than an empty form while the initial
    // reload runs.
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    // Holds the last failure message. The uploads and reload clear it when they start and only
    // failures set it, so a message stays until the next such action.
    var error by remember { mutableStateOf<String?>(null) }
    var products by remember { mutableStateOf<List<BizProductDto>>(emptyList()) }
    // These two flags open the orders and couriers dialogs near the end of the column, and each
    // dialog's dismiss callback resets its flag.
    var showOrders by remember { mutableStateOf(false) }
    var showCouriers by remember { mutableStateOf(false) }
    // Index of the single expanded group: 1 business data, 2 schedule, 3 payment, 4 products, 0
    // none. Because it is one value, opening a group closes the others, and tapping an open
    // group's header sets 0. It starts at 1 so the business data group is open first.
    var tab by remember { mutableStateOf(1) }

    // The type is sent only in the create body, so it keeps this default for a new business and is
    // only overwritten by applyToForm afterwards.
    var type by remember { mutableStateOf("local") }
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var account by remember { mutableStateOf("") }
    var cci by remember { mutableStateOf("") }
    var yape by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf("") }
    var isOpen by remember { mutableStateOf(true) }
    // Draft of the next product; these fields are cleared only after the product is created
    // successfully.
    var productName by remember { mutableStateOf("") }
    var productPrice by remember { mutableStateOf("") }
    var openTime by remember { mutableStateOf("") }
    var closeTime by remember { mutableStateOf("") }
    // Holds "pickup", "delivery" or "both"; the schedule summary treats any other value as pickup
    // only.
    var deliveryMode by remember { mutableStateOf("pickup") }
    // Fee typed in soles as text; it is turned into cents only when saving.
    var deliveryFee by remember { mutableStateOf("") }

    // Logo del negocio
    var logoUrl by remember { mutableStateOf<String?>(null) }     // logo guardado con el negocio
    var logoKey by remember { mutableStateOf<String?>(null) }     // key recién subida, aún sin guardar
    var pendingLogoUri by remember { mutableStateOf<Uri?>(null) } // vista previa del logo elegido
    // True while the logo upload runs; it disables the logo button and shows its spinner.
    var uploadingLogo by remember { mutableStateOf(false) }

    // Foto opcional del próximo producto
    var productPhotoKey by remember { mutableStateOf<String?>(null) }
    // The picked URI is only a local preview; the key stored above is what is sent with the next
    // product.
    var productPhotoUri by remember { mutableStateOf<Uri?>(null) }

    // Passed together with the picked URI to the byte-preparation helpers before each upload.
    val context = LocalContext.current
    // Coroutines started here are cancelled when the section leaves composition, which also stops
    // any upload or save in flight.
    val scope = rememberCoroutineScope()

    // Uploads the picked image and stores the returned key, which the next save sends as logoKey.
    // The preview URI is set only after the upload succeeds, so a failed upload leaves the earlier
    // preview and key as they were. runCatching absorbs the exception, so uploadingLogo is reset
    // after either outcome.
    suspend fun uploadLogo(uri: Uri) {
        uploadingLogo = true
        error = null
        runCatching {
            logoKey = repository.uploadBusinessImage(prepareLogoBytes(context, uri))
            pendingLogoUri = uri
        }.onFailure { error = "No se pudo subir el logo" }
        uploadingLogo = false
    }

    // The picker gives null when the user backs out without choosing, and then nothing is
    // uploaded.
    val logoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) scope.launch { uploadLogo(uri) }
    }

    // Same pattern as the logo upload: the key and the preview URI change only when the upload
    // succeeds, and a failure only sets the message.
    suspend fun uploadProductPhoto(uri: Uri) {
        error = null
        runCatching {
            productPhotoKey = repository.uploadBusinessImage(prepareProductBytes(context, uri))
            productPhotoUri = uri
        }.onFailure { error = "No se pudo subir la foto" }
    }

    val productPhotoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) scope.launch { uploadProductPhoto(uri) }
    }

    // Copies a loaded business into the form, turning null optional strings into empty text for
    // the text fields. It also drops any unsaved logo key and preview, so the logo shown
    // afterwards is the stored logoUrl.
    fun applyToForm(dto: BizBusinessDto) {
        type = dto.type
        name = dto.name
        description = dto.description.orEmpty()
        address = dto.address.orEmpty()
        phone = dto.phone.orEmpty()
        account = dto.account.orEmpty()
        cci = dto.cci.orEmpty()
        yape = dto.yape.orEmpty()
        emoji = dto.emoji.orEmpty()
        isOpen = dto.isOpen
        openTime = dto.openTime.orEmpty()
        closeTime = dto.closeTime.orEmpty()
        deliveryMode = dto.deliveryMode
        // Cents become a two-decimal string, e.g. 1250 gives 12.50, and zero or less leaves the
        // field blank. String.format uses the default locale, so the separator may be a comma,
        // which the save path reads back as a dot.
        deliveryFee = if (dto.deliveryFeeMinor > 0) String.format("%.2f", dto.deliveryFeeMinor / 100.0) else ""
        logoUrl = dto.logoUrl
        logoKey = null
        pendingLogoUri = null
    }

    // Recarga el negocio y sus productos en el scope de la composición.
    fun reload() {
        // Launches in the composition's scope, so the same function serves the initial effect and
        // the save handler.
        scope.launch {
            loading = true
            error = null
            // Only the first business returned is used. An empty list yields null, which keeps
            // publish mode and leaves the form fields untouched.
            runCatching { repository.bizMine().firstOrNull() }
                .onSuccess { dto ->
                    mine = dto
                    if (dto != null) {
                        applyToForm(dto)
                        // A failing product request becomes an empty list, so the business still
                        // shows and no error message is set.
                        products = runCatching { repository.bizProducts(dto.id) }.getOrDefault(emptyList())
                    }
                }
                .onFailure { error = "No se pudo cargar tu negocio" }
            // Reset after both success and failure, which removes the spinner.
            loading = false
        }
    }

    // The Unit key runs the initial load once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = MakiSpacing.L, vertical = MakiSpacing.S),
        verticalArrangement = Arrangement.spacedBy(MakiSpacing.S),
    ) {
        // While loading, only the spinner shows; returning from the Column lambda skips the rest
        // of the content for that frame.
        if (loading) {
            CircularProgressIndicator(Modifier.padding(MakiSpacing.M))
            return@Column
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }

        // The save button is disabled on this same condition, so this text explains why it cannot
        // be tapped.
        if (district.isNullOrBlank()) {
            Text(
                "Elige tu distrito en «Datos de usuario» antes de publicar.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Text(
            if (mine == null) "Publica tu negocio" else "Tu negocio (aparece en Negocios locales)",
            style = MaterialTheme.typography.titleMedium,
        )

        // --- Datos del negocio (tab 1): logo, nombre, descripción, dirección, teléfono ---
        val businessDataSummary = if (name.isBlank()) "Nombre, logo, dirección y teléfono" else name
        // The summary shows the typed name once there is one; the expanded flag and toggle follow
        // the single-tab rule.
        MakiCollapsibleGroup("Datos del negocio", businessDataSummary, tab == 1, { tab = if (tab == 1) 0 else 1 }) {
            Column(verticalArrangement = Arrangement.spacedBy(MakiSpacing.S)) {
                // Logo del negocio
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A freshly uploaded pick takes priority over the stored URL, so the new
                        // logo shows before it is saved. Coil's AsyncImage accepts either a Uri or
                        // a String as its model.
                        val preview = pendingLogoUri ?: logoUrl
                        if (preview != null) {
                            AsyncImage(
                                model = preview,
                                contentDescription = "Logo del negocio",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Text("Logo", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    Spacer(Modifier.width(MakiSpacing.M))
                    // The button is disabled while an upload runs, so a second pick cannot start a
                    // parallel upload that would overwrite logoKey.
                    MakiSecondaryButton(
                        text = if (logoUrl == null && pendingLogoUri == null) "Poner logo" else "Cambiar logo",
                        onClick = {
                            logoPicker.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                                ),
                            )
                        },
                        enabled = !uploadingLogo,
                        loading = uploadingLogo,
                    )
                }

                OutlinedTextField(name, { name = it }, label = { Text("Nombre") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(description, { description = it }, label = { Text("Descripción") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(address, { address = it }, label = { Text("Dirección") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(
                    phone, { phone = it }, label = { Text("Teléfono") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                // Free text with no check; blank input is sent as null.
                OutlinedTextField(emoji, { emoji = it }, label = { Text("Emoji") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
        }

        // --- Horario y entrega (tab 2) ---
        val scheduleSummary = buildString {
            // With openTime "09:00", a blank closeTime and mode "pickup", the summary reads "Abre
            // 09:00 · cierra -- · Solo recojo".
            append("Abre ")
            append(openTime.ifBlank { "--" })
            append(" · cierra ")
            append(closeTime.ifBlank { "--" })
            append(" · ")
            append(
                when (deliveryMode) {
                    "both" -> "Recojo y delivery"
                    "delivery" -> "Solo delivery"
                    else -> "Solo recojo"
                },
            )
        }
        MakiCollapsibleGroup("Horario y entrega", scheduleSummary, tab == 2, { tab = if (tab == 2) 0 else 2 }) {
            Column(verticalArrangement = Arrangement.spacedBy(MakiSpacing.S)) {
                Row(horizontalArrangement = Arrangement.spacedBy(MakiSpacing.S)) {
                    // Times are free text sent as typed, or as null when blank; nothing here
                    // checks their format.
                    OutlinedTextField(openTime, { openTime = it }, label = { Text("Abre") }, singleLine = true, modifier = Modifier.weight(1f))
                    OutlinedTextField(closeTime, { closeTime = it }, label = { Text("Cierra") }, singleLine = true, modifier = Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(MakiSpacing.S)) {
                    // Each button is disabled while its own mode is selected, which also marks the
                    // current choice.
                    MakiSecondaryButton(text = "Recojo", onClick = { deliveryMode = "pickup" }, enabled = deliveryMode != "pickup")
                    MakiSecondaryButton(text = "Delivery", onClick = { deliveryMode = "delivery" }, enabled = deliveryMode != "delivery")
                    MakiSecondaryButton(text = "Ambos", onClick = { deliveryMode = "both" }, enabled = deliveryMode != "both")
                }
                // Read as soles and converted to cents when saving; a blank value saves a fee of
                // 0.
                OutlinedTextField(
                    deliveryFee, { deliveryFee = it }, label = { Text("Costo de delivery (S/)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // --- Formas de pago (tab 3) ---
        MakiCollapsibleGroup(
            "Formas de pago",
            "Cuenta BCP, CCI y Yape (se coordina fuera de la app)",
            tab == 3,
            { tab = if (tab == 3) 0 else 3 },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(MakiSpacing.S)) {
                OutlinedTextField(account, { account = it }, label = { Text("Cuenta BCP") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(cci, { cci = it }, label = { Text("CCI") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(yape, { yape = it }, label = { Text("Yape") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
        }

        // These controls need the business id, so they only appear after the business exists.
        if (mine != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Abierto", modifier = Modifier.weight(1f))
                // The switch flips before the request is made. The id is read when the tap
                // happens, and onSaved runs only if bizPatch does not throw.
                Switch(
                    checked = isOpen,
                    onCheckedChange = { open ->
                        isOpen = open
                        val businessId = mine!!.id
                        scope.launch {
                            // If the patch throws, the switch is set back to the opposite of the
                            // requested value and the error message shows.
                            runCatching { repository.bizPatch(businessId, BizPatchBody(isOpen = open)); onSaved() }
                                .onFailure { isOpen = !open; error = "No se pudo guardar" }
                        }
                    },
                )
            }
            // The dialogs are composed further down, only while a business is loaded.
            MakiSecondaryButton(text = "Pedidos recibidos", onClick = { showOrders = true })
            MakiSecondaryButton(text = "Repartidores", onClick = { showCouriers = true })
        }

        // Enabled only with a non-blank name and a chosen district, and not while a save is
        // running.
        MakiPrimaryButton(
            text = if (mine == null) "Publicar (aparece en el directorio)" else "Guardar cambios",
            enabled = !saving && name.isNotBlank() && !district.isNullOrBlank(),
            loading = saving,
            onClick = {
                if (district != null) {
                    // saving is set before the coroutine starts, so the button disables at once
                    // and a quick second tap cannot start a parallel create.
                    saving = true
                    scope.launch {
                        // With no business loaded, bizCreate runs first and its result goes into
                        // mine immediately, then bizPatch applies the rest (schedule, delivery,
                        // fee, logo) to that id. Because mine is set before the patch, a failing
                        // patch leaves the business created, and the next tap patches it instead
                        // of creating another.
                        runCatching {
                            // The fee is trimmed, a comma is read as the decimal point, and the
                            // value is rounded to cents: "12,5" gives 12.5 and then 1250. Blank or
                            // unparseable text gives 0.
                            val feeMinor = Math.round((deliveryFee.trim().replace(",", ".").toDoubleOrNull() ?: 0.0) * 100)
                            // A newly uploaded key is sent; with no new upload the key is null,
                            // so the logo is kept.
                            // Only create sends type and district, so update never changes them.
                            val dto = repository.bizPatch(
                                (mine ?: repository.bizCreate(
                                    BizCreateBody(
                                    type = type,
                                    name = name,
                                    description = description.nullIfBlank(),
                                    address = address.nullIfBlank(),
                                    phone = phone.nullIfBlank(),
                                    district = district,
                                    account = account.nullIfBlank(),
                                    cci = cci.nullIfBlank(),
                                    yape = yape.nullIfBlank(),
                                    emoji = emoji.nullIfBlank(),
                                    ),
                                ).also { mine = it }).id,
                                BizPatchBody(
                                    name = name,
                                    description = description.nullIfBlank(),
                                    address = address.nullIfBlank(),
                                    phone = phone.nullIfBlank(),
                                    accountNumber = account.nullIfBlank(),
                                    cci = cci.nullIfBlank(),
                                    yapeNumber = yape.nullIfBlank(),
                                    emoji = emoji.nullIfBlank(),
                                    openTime = openTime.nullIfBlank(),
                                    closeTime = closeTime.nullIfBlank(),
                                    deliveryMode = deliveryMode,
                                    deliveryFeeCents = feeMinor,
                                    logoKey = logoKey,
                                ),
                            )
                            // The patch result replaces mine, and clearing the key means a later
                            // save does not send the same upload again.
                            mine = dto
                            logoKey = null
                            pendingLogoUri = null
                            // onSaved is called before the reload starts. The reload briefly shows
                            // the spinner, then refills the form and products from the server.
                            onSaved()
                            reload()
                        }
                            .onFailure { error = "No se pudo guardar" }
                        // Reset after either outcome, so the button becomes usable again even
                        // after a failure.
                        saving = false
                    }
                }
            },
        )

        // The catalog needs the business id, so it is hidden until the business exists.
        if (mine != null) {
            MakiCollapsibleGroup(
                "Productos (${products.size})",
                "Agrega y edita tu catálogo",
                tab == 4,
                { tab = if (tab == 4) 0 else 4 },
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(MakiSpacing.S)) {
                    // Each row shows a thumbnail, the name, the price and a delete button.
                    products.forEach { p ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            // Miniatura del producto o placeholder
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(MaterialTheme.colorScheme.surfaceVariant),
                                contentAlignment = Alignment.Center,
                            ) {
                                // A product without a photo URL shows a box placeholder instead of
                                // an image.
                                if (p.photoUrl != null) {
                                    AsyncImage(
                                        model = p.photoUrl,
                                        contentDescription = p.name,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                } else {
                                    Text("📦", style = MaterialTheme.typography.labelMedium)
                                }
                            }
                            Spacer(Modifier.width(MakiSpacing.S))
                            Text(p.name, modifier = Modifier.weight(1f))
                            // Prices are stored in cents, e.g. 490 is shown as "S/ 4.90".
                            Text("S/ ${formatSoles(p.priceMinor)}", style = MaterialTheme.typography.bodyMedium)
                            IconButton(onClick = {
                                val businessId = mine!!.id
                                scope.launch {
                                    // The row is removed locally only after the delete call
                                    // returns, by filtering on the id, so no reload is needed.
                                    runCatching { repository.bizDeleteProduct(p.id); products = products.filterNot { it.id == p.id } }
                                        .onFailure { error = "No se pudo eliminar el producto" }
                                }
                            }) {
                                Text("✖")
                            }
                        }
                    }
                    // Alta de producto: nombre y precio
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(MakiSpacing.S),
                    ) {
                        OutlinedTextField(productName, { productName = it }, label = { Text("Producto") }, singleLine = true, modifier = Modifier.weight(1f))
                        // The price follows the same parsing as the delivery fee, so a comma or a
                        // dot both work as the decimal separator.
                        OutlinedTextField(productPrice, { productPrice = it }, label = { Text("Precio") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, modifier = Modifier.width(96.dp))
                    }
                    // Foto opcional del próximo producto
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(MakiSpacing.S),
                    ) {
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The preview appears only once the upload succeeded, because the URI
                            // is set after the key.
                            if (productPhotoUri != null) {
                                AsyncImage(
                                    model = productPhotoUri,
                                    contentDescription = "Foto del producto",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            } else {
                                Text("Foto", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        // Also disabled while a business save is running.
                        MakiSecondaryButton(
                            text = if (productPhotoUri == null) "Foto (opcional)" else "Cambiar foto",
                            onClick = {
                                productPhotoPicker.launch(
                                    PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                                    ),
                                )
                            },
                            enabled = !saving,
                        )
                    }
                    // Enabled once a name is typed; a blank price is allowed and becomes 0.
                    MakiSecondaryButton(text = "Agregar producto", enabled = productName.isNotBlank() && !saving, onClick = {
                        val businessId = mine!!.id
                        scope.launch {
                            runCatching {
                                // "4.9" gives 490 cents; unparseable text gives 0.
                                val priceMinor = Math.round((productPrice.trim().replace(",", ".").toDoubleOrNull() ?: 0.0) * 100)
                                // The photo key is null when no photo was picked, and then the
                                // product is created without one.
                                val created = repository.bizAddProduct(businessId, BizProductInput(productName, priceMinor, productPhotoKey))
                                // The created product is appended locally. The draft is cleared
                                // only here, after success, so a failure keeps what the user
                                // typed.
                                products = products + created
                                productName = ""
                                productPrice = ""
                                productPhotoKey = null
                                productPhotoUri = null
                            }.onFailure { error = "No se pudo agregar el producto" }
                        }
                    })
                }
            }
        }

        // The role string "business" and the business id are passed to the dialog, and its dismiss
        // callback clears the flag.
        if (showOrders && mine != null) {
            OrdersListDialog(repository, "business", mine!!.id, { showOrders = false })
        }

        // Opened with the business id; dismissing it clears the flag.
        if (showCouriers && mine != null) {
            RepartidoresDialog(repository, mine!!.id, { showCouriers = false })
        }

        // Adds space at the end of the scrolling column.
        MakiBottomSpace()
    }
}

/**
 * Trims first, so "  Calle 1 " becomes "Calle 1" and whitespace-only text becomes null.
 */
private fun String.nullIfBlank() = this.trim().ifBlank { null }

/**
 * Divides by 100 and keeps two decimals, so 1250 gives "12.50"; the default locale decides whether
 * the separator is a dot or a comma.
 */
private fun formatSoles(cents: Long): String = String.format("%.2f", cents / 100.0)
