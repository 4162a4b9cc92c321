/*
 * Wraps Material buttons in the app's variants, and each passes its label to one shared content
 * builder that puts a spinner or an optional icon before the text. The loading or busy flag is
 * folded into enabled, so a caller's enabled = true is overridden while work runs. The tonal
 * variant takes no such flag and never shows a spinner. The danger variant only swaps the colours,
 * and the Google variant drops its logo while loading so the spinner stands in its place.
 */
package pe.midanex.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pe.midanex.app.R

/**
 * Botones de la app. While loading, a button is disabled and shows a spinner before its text, so
 * a second tap cannot start the action again.
 */
@Composable
fun MakiPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Both conditions must allow the tap, e.g. enabled true with loading true gives a disabled
    // button.
    Button(onClick = onClick, modifier = modifier, enabled = enabled && !loading) {
        MakiButtonContent(text, loading)
    }
}

@Composable
fun MakiSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
) {
    // While loading, the spinner replaces the icon rather than appearing beside it.
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled && !loading) {
        MakiButtonContent(text, loading, icon)
    }
}

@Composable
fun MakiTonalButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    FilledTonalButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        MakiButtonContent(text, false)
    }
}

/**
 * Destructive action, in the error colour.
 */
@Composable
fun MakiDangerButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled && !busy,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = MaterialTheme.colorScheme.onError,
        ),
    ) {
        MakiButtonContent(text, busy)
    }
}

/**
 * "Continuar con Google", with the Google logo (ic_google_g) before the text.
 */
@Composable
fun MakiGoogleButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
) {
    // Unlike the other variants it has no enabled parameter, so loading is the only way to disable
    // it.
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = !loading) {
        if (!loading) {
            Image(
                painter = painterResource(R.drawable.ic_google_g),
                contentDescription = stringResource(R.string.auth_google_logo),
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
        }
        MakiButtonContent(text, loading)
    }
}

@Composable
private fun RowScope.MakiButtonContent(text: String, loading: Boolean, icon: ImageVector? = null) {
    if (loading) {
        // LocalContentColor makes the spinner match the button's text colour, e.g. onError on the
        // danger button.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = LocalContentColor.current,
        )
        Spacer(Modifier.width(8.dp))
    } else if (icon != null) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    Text(text)
}
