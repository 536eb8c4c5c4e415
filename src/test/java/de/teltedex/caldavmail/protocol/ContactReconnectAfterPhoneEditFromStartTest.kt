package de.teltedex.caldavmail.protocol

import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.settle
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * K7 from the app's start (issue 42): a phone edit synced to the server, then the book refreshed,
 * before the book is removed keeping its contacts still gives a reconnect plan. The sync's save
 * reads its card back by GET and the refresh by REPORT; both must give the card one text.
 */
@RunWith(RobolectricTestRunner::class)
class ContactReconnectAfterPhoneEditFromStartTest {
    private val dav = TestServers.Radicale("book", "VADDRESSBOOK")

    @After
    fun stop() = dav.close()

    @Test
    fun aPhoneEditSyncedAndRefreshedBeforeTheRemovalStillGivesThePlan() {
        reviewContactReconnectPlan(dav) { i18n ->
            RuntimeEnvironment.getApplication().contentResolver.update(
                ContactsContract.Data.CONTENT_URI, ContentValues().apply { put(StructuredName.DISPLAY_NAME, "Ada King") },
                "${ContactsContract.Data.MIMETYPE}=?", arrayOf(StructuredName.CONTENT_ITEM_TYPE),
            )
            click(i18n.text("contacts.sync_device"))
            settle { true.takeIf { "FN:Ada King" in CardDavClient().read(dav.url("book"), TestServers.USER, TestServers.PASSWORD).single().vcard() } }
            // The next sync refreshes the book first; its button is enabled again once it ended.
            click(i18n.text("contacts.sync_device"))
            settle<Any> { AppScreen.clickable(i18n.text("contacts.sync_device")) }
        }
    }
}
