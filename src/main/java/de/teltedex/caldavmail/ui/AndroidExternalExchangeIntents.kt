package de.teltedex.caldavmail.ui

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

/**
 * Splits what another app opened or shared into one intent per file, so MainActivity can queue the
 * files and import them one at a time. An intent that carries no file gives an empty list.
 */
fun Intent.androidExternalExchangeIntents(): List<Intent> = when (action) {
    Intent.ACTION_VIEW -> listOfNotNull(takeIf { data != null })
    Intent.ACTION_SEND -> listOfNotNull(
        IntentCompat.getParcelableExtra(this, Intent.EXTRA_STREAM, Uri::class.java)?.let { this },
    )
    Intent.ACTION_SEND_MULTIPLE ->
        IntentCompat.getParcelableArrayListExtra(this, Intent.EXTRA_STREAM, Uri::class.java)
            .orEmpty()
            .map { uri ->
                Intent(Intent.ACTION_SEND)
                    .setType(type)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
    else -> emptyList()
}
