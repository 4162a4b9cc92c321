/*
 * Shows a dialog that walks the user through confirming or changing a phone number and verifying
 * it with a six-digit code. Which panel is shown is decided by the step value. sendCode and
 * verifyCode run the caller's suspend callbacks in a scope tied to this composition. They toggle
 * loading, store any error message and move the step forward. All state is remembered without
 * keys, so later changes to initialPhone or verified do not reset a dialog that is already
 * showing.
 */
package pe.midanex.app.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pe.midanex.app.R
import pe.midanex.app.data.PhoneStartResult

@Composable
fun NoticesDialog(
    initialPhone: String?,
    verified: Boolean,
    onRequestCode: suspend (String) -> PhoneStartResult,
    onVerifyCode: suspend (String, String) -> Boolean,
    onDismiss: () -> Unit,
    onVerified: () -> Unit,
    title: String? = null,
    initialStep: Int? = null,
) {
    // Step prompt semantics:
    //   0 -> "all OK" info message (only shown when already verified)
    //   1 -> "phone registered but pending verification" + Confirm / Change actions
    //   2 -> "code sent" + 6-digit code field + submit
    //   3 -> number-entry field used when changing a pending number
    var step by remember { mutableIntStateOf(initialStep ?: (if (verified) 0 else 1)) }
    // A null initialPhone becomes empty. Step 1 then shows "-" and keeps Confirm disabled, because
    // Confirm needs a non-blank number.
    var currentPhone by remember { mutableStateOf(initialPhone ?: "") }
    // Only the value "whatsapp" is ever compared. It switches the code-sent message and shows the
    // extra hint; any other channel uses the default texts.
    var channel by remember { mutableStateOf("dev") }
    // Seconds until a resend is allowed. Zero means the resend button is enabled, as long as
    // nothing is loading.
    var secondsLeft by remember { mutableIntStateOf(0) }
    var newPhoneDigits by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // True while a request is in flight; every action button that sends or verifies is disabled
    // during that time.
    var loading by remember { mutableStateOf(false) }
    // Shown under the current step's content; null hides it. Editing either text field clears it.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on secondsLeft, so each decrement restarts the effect and schedules the next tick. For
    // example, a retryAfter of 30 counts down about once per second until 0, where the effect
    // stops.
    LaunchedEffect(secondsLeft) {
        if (secondsLeft > 0) {
            delay(1000L)
            secondsLeft -= 1
        }
    }

    // Requests a code for the target. On success it moves to step 2 with that number as
    // currentPhone. On failure it stays on the current step with the error shown.
    fun sendCode(target: String) {
        scope.launch {
            loading = true
            error = null
            try {
                val res = onRequestCode(target)
                // A returned devCode fills the code field in advance, so the continue button can
                // be pressed at once.
                res.devCode?.let { code = it }
                channel = res.channel
                secondsLeft = res.retryAfter
                // currentPhone changes only after a successful request. A failed send from step 3
                // therefore leaves the previous number in place.
                currentPhone = target
                step = 2
            } catch (e: Exception) {
                // The message may be null, and then no error text appears.
                error = e.message
            } finally {
                loading = false
            }
        }
    }

    // Verifies currentPhone with the typed code. This is reached only from the step 2 continue
    // button, after sendCode has set currentPhone.
    fun verifyCode() {
        scope.launch {
            loading = true
            error = null
            try {
                val ok = onVerifyCode(currentPhone, code)
                if (ok) {
                    // The step moves to the all-OK panel before onVerified runs. If the caller
                    // keeps the dialog open, it then shows the confirmation.
                    step = 0
                    onVerified()
                } else {
                    // A false result, as opposed to a thrown exception, shows this fixed message.
                    error = "No se pudo verificar el número"
                }
            } catch (e: Exception) {
                error = e.message
            } finally {
                loading = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            when (step) {
                0 -> TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.action_understood))
                }
                // Pending state offers two paths: change the number (step 3) or send a code to the
                // stored number.
                1 -> Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Clears the digits and any old error so the number entry starts empty.
                    TextButton(onClick = {
                        error = null
                        newPhoneDigits = ""
                        step = 3
                    }) {
                        Text(stringResource(R.string.notices_change_number))
                    }
                    TextButton(
                        onClick = { sendCode(currentPhone) },
                        enabled = !loading && currentPhone.isNotBlank(),
                    ) {
                        Text(stringResource(R.string.notices_verify_now))
                    }
                }
                // Adds the fixed prefix to the digits. The button is enabled only at exactly nine
                // digits, for example "987654321" gives "+51987654321".
                3 -> TextButton(
                    onClick = {
                        val phone = "+51$newPhoneDigits"
                        sendCode(phone)
                    },
                    enabled = !loading && newPhoneDigits.length == 9,
                ) {
                    Text(stringResource(R.string.notices_send_code))
                }
                else -> TextButton(
                    onClick = { verifyCode() },
                    enabled = !loading && code.length == 6,
                ) {
                    // The fallback branch serves step 2 and any unlisted step value. Its button
                    // calls verifyCode and is enabled only once six digits are entered.
                    Text(stringResource(R.string.notices_confirm_code))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel))
            }
        },
        title = { Text(title ?: stringResource(R.string.notices_title)) },
        text = {
            Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                when (step) {
                    0 -> {
                        Text(stringResource(R.string.notices_all_ok))
                    }
                    1 -> {
                        // Shows "-" when no number is known.
                        val display = if (currentPhone.isNotBlank()) currentPhone else "-"
                        Text(stringResource(R.string.notices_phone_pending))
                        Spacer(Modifier.height(8.dp))
                        Text(display, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
                    }
                    3 -> {
                        Text(stringResource(R.string.notices_new_phone))
                        Spacer(Modifier.height(8.dp))
                        // Non-digits are dropped and the result is cut to nine. Pasting "987 654
                        // 3210" keeps "987654321".
                        OutlinedTextField(
                            value = newPhoneDigits,
                            onValueChange = { v ->
                                newPhoneDigits = v.filter { c -> c.isDigit() }.take(9)
                                error = null
                            },
                            label = { Text(stringResource(R.string.auth_phone)) },
                            prefix = { Text("+51") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            singleLine = true,
                        )
                    }
                    else -> {
                        // The whatsapp variant is chosen only for that exact channel string; both
                        // variants take currentPhone as their argument.
                        Text(
                            stringResource(
                                if (channel == "whatsapp") R.string.notices_code_sent_whatsapp
                                else R.string.notices_code_sent,
                                currentPhone,
                            ),
                        )
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it.filter { c -> c.isDigit() }.take(6); error = null },
                            label = { Text(stringResource(R.string.notices_code_label)) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                        if (channel == "whatsapp") {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                stringResource(R.string.notices_whatsapp_hint),
                                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        // Resends to currentPhone, which resets secondsLeft from the new
                        // retryAfter. While the countdown runs, the label shows the remaining
                        // seconds.
                        TextButton(
                            onClick = { sendCode(currentPhone) },
                            enabled = !loading && secondsLeft == 0,
                        ) {
                            Text(
                                if (secondsLeft > 0) stringResource(R.string.notices_resend_wait, secondsLeft)
                                else stringResource(R.string.notices_resend),
                            )
                        }
                    }
                }
                // The error is shared by all steps and drawn after the step content, whichever
                // step is active.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        it,
                        color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
