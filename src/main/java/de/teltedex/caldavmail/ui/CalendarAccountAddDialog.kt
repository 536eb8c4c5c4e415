/*
 * Builds a dialog that creates a calendar-only CalDAV account from a name, username, server URL
 * and password held in remembered Compose state. Editing the username, URL or password clears any
 * earlier test result, so the collections found always belong to the current inputs. The test
 * button runs a connection check and then calendar discovery in a coroutine, and the result fills
 * the name fallback and the draft. The draft is rebuilt on each composition and is handed to
 * onCreate unchanged. While a test is running, all inputs, cancel and outside dismissal are
 * disabled.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AccountCalendarDiscovery
import de.teltedex.caldavmail.domain.AccountCategory
import de.teltedex.caldavmail.domain.AccountConnectionTester
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.ConnectionCheckState
import de.teltedex.caldavmail.domain.DavService
import de.teltedex.caldavmail.domain.calDavProviderSetupHint
import de.teltedex.caldavmail.domain.lookupDavEndpointSuggestion
import de.teltedex.caldavmail.domain.newCalendarRecordId

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * onCreate receives the draft from the composition that showed the create button, and onDismiss is
 * never called while a test is running.
 */
@Composable
fun CalendarAccountAddDialog(
    connectionTester: AccountConnectionTester,
    calendarDiscovery: AccountCalendarDiscovery,
    onDismiss: () -> Unit,
    onCreate: (AccountDraft) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The id is remembered, so it stays the same across recompositions and every draft from this
    // dialog shares it.
    val recordId = remember { "calendar-${newCalendarRecordId()}" }
    // The lookup is remembered, so DavServerSuggestion gets the same lambda instance on each
    // recomposition.
    val lookupCalDavServer =
        remember<suspend (String) -> String?> {
            { address ->
                lookupDavEndpointSuggestion(
                    address,
                    DavService.CALENDAR,
                )
            }
        }
    // Null means the user has not edited the name yet. After any edit it holds a string, even an
    // empty one, and the discovered name no longer fills in.
    var calendarName by remember { mutableStateOf<String?>(null) }
    var username by remember { mutableStateOf("") }
    var serverUrl by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var discovered by remember { mutableStateOf<List<CalendarCollection>>(emptyList()) }
    var connectionState by remember { mutableStateOf<ConnectionCheckState?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var isTesting by remember { mutableStateOf(false) }

    // Clears the test outcome and the discovered collections so that stale results cannot reach
    // the draft after a credential changes.
    fun resetConnectionState() {
        discovered = emptyList()
        connectionState = null
        errorText = null
    }

    // With no typed name and one collection called Work, the field shows Work. With zero or two
    // collections it is empty, so create stays disabled until a name is typed.
    val effectiveName = calendarName ?: discovered.singleOrNull()?.displayName.orEmpty()
    // Whitespace-only input counts as missing, but the password is never trimmed and goes into the
    // draft exactly as typed.
    val canDiscover = serverUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
    // Rebuilt on every composition from the current fields. calendarCollectionUrl is the first discovered
    // collection, or empty when none was found.
    val draft =
        AccountDraft(
            // Mail settings stay empty for a calendar-only account
            "",
            "",
            "",
            "",
            993,
            "",
            465,
            calendarUrl = serverUrl.trim(),
            calendarUsername = username.trim(),
            calendarPassword = password,
            category = AccountCategory.CALENDAR_ONLY,
            calendarCollections = discovered,
            calendarCollectionUrl = discovered.firstOrNull()?.url.orEmpty(),
            calendarRecordId = recordId,
            calendarDisplayName = effectiveName.trim(),
        )

    // A dismiss request from outside the buttons is ignored while isTesting is true.
    SettingsPageDialog(
        title = { Text(tr("account.add")) },
        pageTitle = tr("account.calendar_section"),
        onDismissRequest = {
            if (!isTesting) onDismiss()
        },
        confirmButton = {
            TextButton(
                enabled = !isTesting && canDiscover && effectiveName.isNotBlank(),
                onClick = { onCreate(draft) },
            ) { Text(tr("account.create")) }
        },
        dismissButton = {
            TextButton(enabled = !isTesting, onClick = onDismiss) { Text(tr("account.cancel")) }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Editing the name does not reset the connection state, because the name has no
                // part in the test.
                OutlinedTextField(
                    value = effectiveName,
                    onValueChange = { calendarName = it },
                    label = { Text(tr("account.calendar_name")) },
                    enabled = !isTesting,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = username,
                    onValueChange = {
                        username = it
                        resetConnectionState()
                    },
                    label = { Text(tr("account.username")) },
                    placeholder = { Text("name@example.com") },
                    enabled = !isTesting,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                DavServerSuggestion(
                    login = username,
                    currentUrl = serverUrl,
                    lookup = lookupCalDavServer,
                    onUse = { url ->
                        if (serverUrl.isNotBlank() && serverUrl.trim() != url) {
                            // The password is cleared only when a non-blank URL is replaced by a
                            // different one. Filling an empty URL field keeps the typed password.
                            password = ""
                        }
                        serverUrl = url
                        resetConnectionState()
                    },
                    enabled = !isTesting,
                )
                OutlinedTextField(
                    value = serverUrl,
                    onValueChange = {
                        serverUrl = it
                        resetConnectionState()
                    },
                    label = { Text(tr("account.server_url")) },
                    enabled = !isTesting,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                )
                // A hint key is computed from the current URL and username, and supporting text
                // appears only when one is returned.
                val setupHintKey = calDavProviderSetupHint(serverUrl, username)
                AccountPasswordField(
                    label = { Text(tr("account.password")) },
                    value = password,
                    onValueChange = {
                        password = it
                        resetConnectionState()
                    },
                    enabled = !isTesting,
                    modifier = Modifier.fillMaxWidth(),
                    supportingText = setupHintKey?.let { { Text(tr(it)) } },
                )
                // Clearing the results before setting isTesting means the old card and error
                // disappear as soon as the new run starts.
                TextButton(
                    enabled = !isTesting && canDiscover,
                    onClick = {
                        resetConnectionState()
                        isTesting = true
                        scope.launch {
                            try {
                                // The candidate drops any collections so that the test and
                                // discovery see only the credentials.
                                val candidate = draft.copy(calendarCollections = emptyList(), calendarCollectionUrl = "")
                                // Only the CalDAV part of the test result is kept and shown.
                                val result = connectionTester.test(candidate).calDav
                                connectionState = result
                                if (result.success) {
                                    // Discovery runs only after a successful check, so a failed
                                    // check leaves discovered empty and the collection URL blank.
                                    discovered = calendarDiscovery.discover(candidate)
                                }
                            } catch (error: CancellationException) {
                                // Cancellation is rethrown so it is not shown as an error and the
                                // coroutine actually stops.
                                throw error
                            } catch (error: Exception) {
                                // Any other exception replaces the result card with a message that
                                // safeUiError builds from the error.
                                connectionState = null
                                errorText = safeUiError(error)
                            } finally {
                                // This runs on success, failure and cancellation, so the fields
                                // are never left disabled.
                                isTesting = false
                            }
                        }
                    },
                ) { Text(tr("account.test_caldav")) }
                if (isTesting) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // The card appears only after a test has returned a state, and any edit to a
                // credential removes it.
                connectionState?.let { ConnectionResultCard("CalDAV", it) }
                // The error text and the result card never appear together, because each path sets
                // one and clears the other.
                errorText?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
