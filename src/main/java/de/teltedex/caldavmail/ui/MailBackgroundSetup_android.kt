/*
 * Asks the user to exempt the app from battery optimization so mail can keep running in the
 * background. The prompt checks the exemption first and dismisses itself at once if it is already
 * granted. Otherwise its button opens the battery optimization list through an activity result
 * launcher, or the app details screen if that list fails to open. On return the exemption is
 * checked again, and the dialog closes only if it is now granted. If neither screen opens, a
 * manual-instructions message appears in the error colour.
 */
package de.teltedex.caldavmail.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import android.net.Uri as AndroidUri

/**
 * Treats a missing power service the same as having no exemption.
 */
private fun hasMailBatteryExemption(context: Context): Boolean {
    val powerManager = context.getSystemService(PowerManager::class.java) ?: return false
    return powerManager.isIgnoringBatteryOptimizations(context.packageName)
}

@Composable
fun MailBackgroundSetupPrompt(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The check runs once per context, not on every recomposition; a grant made later is picked up
    // in the launcher callback instead.
    val alreadyExempt = remember(context) { hasMailBatteryExemption(context) }
    if (alreadyExempt) {
        // Dismissing inside an effect avoids changing the caller's state while this function is
        // still composing; the early return skips the dialog entirely.
        LaunchedEffect(Unit) { onDismiss() }
        return
    }

    // While this is true the button is disabled, so repeated taps can't stack several settings
    // screens.
    var openingSettings by remember { mutableStateOf(false) }
    var navigationFailed by remember { mutableStateOf(false) }
    val settings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code is ignored and the exemption is queried directly, so backing out of
        // settings without granting leaves the dialog open with the button usable again.
        openingSettings = false
        if (hasMailBatteryExemption(context)) {
            onDismiss()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("account.mail_background_setup_title")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr("account.mail_background_setup_help"))
                // The manufacturer comparison ignores case, so "Samsung" and "SAMSUNG" both show
                // the extra hint.
                if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
                    Text(tr("account.mail_background_setup_samsung"))
                }
                // Set by the button handler only when both the battery list and the app details
                // screen failed to launch.
                if (navigationFailed) {
                    Text(
                        tr("account.mail_background_setup_manual"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !openingSettings,
                onClick = {
                    openingSettings = true
                    // Falls back to the app details screen if the battery optimization list can't be opened.
                    navigationFailed = !launchSettings(
                        settings,
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                    ) && !launchSettings(
                        settings,
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            AndroidUri.fromParts("package", context.packageName, null),
                        ),
                    )
                    if (navigationFailed) openingSettings = false
                },
            ) { Text(tr("account.mail_background_open_settings")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tr("account.mail_background_later")) }
        },
    )
}

/**
 * Returns true once the launcher accepts the intent, and false when no activity handles it or the
 * platform refuses it. The caller chains two calls with &&, so the app details screen is tried
 * only if the first launch fails.
 */
private fun launchSettings(
    settings: ManagedActivityResultLauncher<Intent, ActivityResult>,
    intent: Intent,
): Boolean =
    try {
        settings.launch(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }
