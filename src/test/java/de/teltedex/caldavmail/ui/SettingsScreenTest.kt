/*
 * Tests the settings' jobs by calling the functions its controls use, with the key store and
 * secure storage prepared before each test. The diagnostics test runs shareDiagnosticReport on a
 * background dispatcher while the main looper is pumped. It then inspects the chooser intent for a
 * content URI from the app's file provider with a read grant. The tab test feeds tabs to
 * SettingsTabCollector and checks that only a tab different from the one already held is written
 * to the preference store under "last-settings-tab".
 */
package de.teltedex.caldavmail.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.runtime.mutableStateOf
import de.teltedex.caldavmail.domain.DiagnosticStatus
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings' jobs through the functions its controls call (compose ui-test is not on the class path). */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun storage() {
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
    }

    @Test
    fun diagnosticsReportIsSharedAsContentUriOfTheFileProvider() {
        val feedback = mutableStateOf("")
        val status = mutableStateOf<DiagnosticStatus?>(null)
        // Starts true so the final assertion shows that the job set it back to false.
        val working = mutableStateOf(true)
        // share() switches to the main thread, so the main looper runs while the report is made.
        val job = CoroutineScope(Dispatchers.Default).launch {
            shareDiagnosticReport(defaultDiagnosticService(), feedback, status, working)
        }
        // Without pumping the main looper, the switch to the main thread would never run and the
        // job would not complete.
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The last activity the application started must be the chooser.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", stream.scheme)
        // The authority is the package name plus ".fileprovider".
        assertEquals("${app.packageName}.fileprovider", stream.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertFalse(working.value)
    }

    @Test
    fun chosenSettingsTabIsSavedForTheNextVisit() = runBlocking {
        val store = defaultPreferencesStore()
        // The held tab starts as ACCOUNTS.
        val persisted = Ref.ObjectRef<String>().apply { element = SettingsTab.ACCOUNTS.name }
        val collector = SettingsTabCollector(persisted, store, defaultDiagnosticService())
        collector.emit(SettingsTab.ACCOUNTS)
        // Emitting the tab already held writes nothing, so the key stays unset.
        assertEquals(null, store.loadUiValue("last-settings-tab"))
        collector.emit(SettingsTab.MORGA)
        // A different tab is saved and also becomes the held value.
        assertEquals("MORGA", store.loadUiValue("last-settings-tab"))
        assertEquals("MORGA", persisted.element)
    }
}
