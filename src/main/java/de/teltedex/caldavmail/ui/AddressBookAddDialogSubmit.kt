/*
 * Submits the add-address-book dialog: it takes the contact-origins repository from the
 * controller, assigns the link's device and source keys and label to the chosen book URL, syncs
 * origins if unlocked, then checks the CardDAV connection. Any non-cancellation failure becomes a
 * translated message in `error`, and the pending source and busy flag are cleared on every
 * outcome.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.MorgaCloudController
import java.util.concurrent.CancellationException

internal suspend inline fun addressBookAddDialogSubmit(
    cloud: MorgaCloudController,
    link: ContactSourceLink,
    source: AddressBookSource,
    i18n: MorgaI18n,
    error: MutableState<String?>,
    pendingSource: MutableState<AddressBookSource?>,
    busy: MutableState<Boolean>,
) {
    try {
        // A null repository makes checkNotNull throw IllegalStateException, which the generic
        // catch turns into a dialog error.
        val account = checkNotNull(cloud.contactOriginsRepository())
        account.assignContactCardDavOrigin(link.deviceKey, link.sourceKey, link.label, source.url)
        cloud.syncContactOriginsIfUnlocked(account)
        account.checkCardDavConnection(source)
    } catch (cancelled: CancellationException) {
        // Rethrown so coroutine cancellation is not shown as an error; the finally block still
        // runs.
        throw cancelled
    } catch (failure: Exception) {
        error.value = contactSyncError(failure, i18n)
    } finally {
        pendingSource.value = null
        busy.value = false
    }
}
