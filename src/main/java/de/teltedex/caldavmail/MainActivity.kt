/*
 * Hosts the Compose UI and turns incoming intents into two kinds of state it hands to
 * CalDavMailApp. One is a workspace-open request taken from reminder or widget intents. The other
 * is a queue of external exchange intents, handled one at a time at its head. While the activity
 * is started, a coroutine resynchronizes Android address books every 20 seconds and the app is
 * marked visible. Permission and activity results are routed by request code to the matching
 * domain completion functions. The exchange queue survives recreation through the saved instance
 * state; the workspace request does not.
 */
package de.teltedex.caldavmail

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.BundleCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.initializeDeviceCalendarAccess
import de.teltedex.caldavmail.domain.completeDeviceCalendarPermissionRequest
import de.teltedex.caldavmail.domain.initializeCalendarEditorPlatform
import de.teltedex.caldavmail.domain.completeCalendarEditorPermissionRequest
import de.teltedex.caldavmail.domain.completeCalendarAttachmentPicker
import de.teltedex.caldavmail.domain.setMailAppVisible
import de.teltedex.caldavmail.domain.notePageFromReminderIntent
import de.teltedex.caldavmail.domain.workspaceFromWidgetAction
import de.teltedex.caldavmail.domain.mailAccountFromNotificationIntent
import de.teltedex.caldavmail.domain.takeMailTargetFromNotificationIntent
import de.teltedex.caldavmail.domain.synchronizeAndroidAddressBooks
import de.teltedex.caldavmail.ui.CalDavMailApp
import de.teltedex.caldavmail.ui.ExternalExchangeFile
import de.teltedex.caldavmail.ui.androidExternalExchangeIntents
import de.teltedex.caldavmail.ui.androidExternalExchangeFile
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class MainActivity : ComponentActivity() {

    /**
     * Compose-observed; each assignment creates a new request object, so the UI can react even
     * when the section repeats.
     */
    private var openWorkspaceRequest by mutableStateOf<WorkspaceOpenRequest?>(null)

    /**
     * A reminder intent carrying a note page always opens TASKS; otherwise the widget action picks
     * the section, and an unmapped action leaves the current request untouched.
     */
    private fun openWorkspaceFromIntent(intent: Intent) {
        val notePage = notePageFromReminderIntent(intent)
        val workspace = if (notePage != null) {
            AppSection.TASKS
        } else {
            workspaceFromWidgetAction(intent.action) ?: return
        }
        // The sequence counts up from the previous request, for example null gives 1 and then 2,
        // so two requests for the same section still carry different values.
        openWorkspaceRequest = WorkspaceOpenRequest(
            section = workspace,
            sequence = (openWorkspaceRequest?.sequence ?: 0) + 1,
            notePage = notePage,
            mailAccountKey = mailAccountFromNotificationIntent(intent),
            mailTarget = takeMailTargetFromNotificationIntent(intent),
        )
    }

    /**
     * FIFO queue of exchange intents whose head is the one currently being handled; the
     * composition reads it to pick the active exchange.
     */
    private var pendingExchanges by mutableStateOf<List<Intent>>(emptyList())
        private set

    private fun enqueueExchange(intent: Intent) {
        pendingExchanges = pendingExchanges + intent.androidExternalExchangeIntents()
    }

    /**
     * The identity check means a late callback for an intent that is no longer at the head cannot
     * drop the next queued exchange.
     */
    private fun finishExchange(intent: Intent?) {
        if (intent != null && pendingExchanges.firstOrNull() === intent) {
            exchangeFile = null
            pendingExchanges = pendingExchanges.drop(1)
        }
    }

    /**
     * Intents delivered to the running activity go through the same two paths as the launch intent
     * in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openWorkspaceFromIntent(intent)
        enqueueExchange(intent)
    }

    /**
     * Saves the unfinished queue so that onCreate can restore it after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList(
            "pending-exchanges",
            ArrayList(pendingExchanges),
        )
    }

    private var exchangeFile by mutableStateOf<ExternalExchangeFile?>(null)

    override fun onStart() {
        super.onStart()
        setMailAppVisible(true)
        // Loops until onStop cancels the job; a failed sync is only logged and then retried after
        // the same 20 second delay.
        contactSyncJob = lifecycleScope.launch {
            while (true) {
                try {
                    synchronizeAndroidAddressBooks()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.w(
                        "MOrgaContacts",
                        "Contact synchronization deferred (${error.javaClass.simpleName})"
                    )
                }
                delay(20_000)
            }
        }
    }

    private var contactSyncJob: Job? = null

    /**
     * Cancels the sync loop first, then clears visibility before the superclass stop.
     */
    override fun onStop() {
        contactSyncJob?.cancel()
        contactSyncJob = null
        setMailAppVisible(false)
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Restores visibility when focus returns; losing focus alone does not clear it.
        if (hasFocus) {
            setMailAppVisible(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launch intent is handled only on a fresh start; after recreation, the saved queue is
        // re-enqueued instead, so the launch intent is not processed a second time.
        if (savedInstanceState == null) {
            openWorkspaceFromIntent(intent)
            enqueueExchange(intent)
        } else {
            BundleCompat.getParcelableArrayList(
                savedInstanceState,
                "pending-exchanges",
                Intent::class.java,
            )?.forEach(::enqueueExchange)
        }
        initializeSecureStorage(applicationContext)
        initializeDeviceCalendarAccess(this)
        initializeCalendarEditorPlatform(this)
        MorgaPushRegistration.registerExistingSession()
        // The notification permission is requested at runtime only on API 33 and later; its result
        // code has no branch in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Notification permission request
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                4102,
            )
        }
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightNavigationBars = true
        }
        setContent {
            val activeExchange = pendingExchanges.firstOrNull()
            // Restarts whenever the queue head changes and resolves that intent into a file.
            LaunchedEffect(activeExchange) {
                if (activeExchange != null) {
                    val file = androidExternalExchangeFile(contentResolver, activeExchange)
                    // The head may have changed while the file was resolving; in that case the
                    // result is discarded. An unresolvable intent is finished right away so that
                    // the next one can start.
                    if (pendingExchanges.firstOrNull() === activeExchange) {
                        if (file == null) {
                            finishExchange(activeExchange)
                        } else {
                            exchangeFile = file
                        }
                    }
                }
            }
            CalDavMailApp(
                openWorkspaceRequest = openWorkspaceRequest,
                exchangeFile = exchangeFile,
                onExchangeFinished = { finishExchange(activeExchange) },
            )
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is interrupted, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { result ->
            result == PackageManager.PERMISSION_GRANTED
        }
        // Request codes without a branch are ignored.
        when (requestCode) {
            // Device calendar permission request
            4103 -> completeDeviceCalendarPermissionRequest(granted)
            // Calendar editor permission requests
            4104,
            4106,
            -> completeCalendarEditorPermissionRequest(granted)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Calendar attachment picker result
        if (requestCode == 4105) {
            completeCalendarAttachmentPicker(resultCode, data)
        }
    }
}
