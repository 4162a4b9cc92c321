package pe.midanex.app.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri

// Failures, e.g. no app able to open the URL, are ignored.
fun openUrl(context: Context, url: String) {
  // Uri.parse does not validate, so a malformed URL only fails here and is silently dropped.
  runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
