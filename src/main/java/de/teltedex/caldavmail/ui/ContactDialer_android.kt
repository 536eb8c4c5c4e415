/*
 * Gives composables a callback that opens the phone dialer with a number filled in, without
 * placing the call.
 */
package de.teltedex.caldavmail.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun rememberContactDialer(): (String) -> Unit {
    val context = LocalContext.current
    // The lambda is rebuilt only when the context changes.
    return remember(context) {
        { number: String ->
            try {
                // NEW_TASK lets the start succeed even when the context is not an Activity.
                context.startActivity(
                    Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: ActivityNotFoundException) {
                // No app available to handle dialing on this device.
            }
        }
    }
}
