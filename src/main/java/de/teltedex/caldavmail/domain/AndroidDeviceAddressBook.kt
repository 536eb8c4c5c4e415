/*
 * Connects the app's device address book to the Android contacts provider as a single shared
 * object. Each suspend operation that reads or writes contacts moves its work onto Dispatchers.IO
 * and hands it to a matching Io helper. Save, SIM update and mail-contact writes first ask for
 * write permission and throw an error key if it is refused. Removal takes two steps:
 * prepareContactRemoval stores a snapshot under the lookup key, and deleteContact takes that
 * snapshot out and deletes through removeTransferredContact, so each preparation serves one
 * delete.
 */
package de.teltedex.caldavmail.domain

import android.Manifest
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.os.Build
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

object AndroidDeviceAddressBook : DeviceAddressBook {
    internal val mailContactWrite = Mutex()

    override suspend fun linkDeviceKey(): String? = withContext(Dispatchers.IO) { linkDeviceKeyIo() }

    override suspend fun requestPermission(): Boolean = platformContactSuggestionGateway().requestPermission()

    override fun hasLinkedReadPermission(): Boolean = hasContactPermission(Manifest.permission.READ_CONTACTS)

    override fun hasLinkedWritePermission(): Boolean = hasContactPermission(Manifest.permission.WRITE_CONTACTS)

    /**
     * Only a check against the application context: a denied permission returns false here without
     * prompting, while requestPermission is the call that asks the user.
     */
    private fun hasContactPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(AndroidStorageEnvironment.applicationContext(), permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Runs the full managementSources IO query and keeps the sources whose canCreate flag is set.
     */
    override suspend fun writableSources(): List<DeviceContactSource> = managementSources().filter { it.canCreate }

    override suspend fun managementSources(): List<DeviceContactSource> = withContext(Dispatchers.IO) { managementSourcesIo() }
    /**
     * deleteBookContacts takes this review rather than a source, so a book deletion always needs
     * this review step first.
     */
    override suspend fun reviewBookContactDeletion(source: DeviceContactSource): DeviceContactBookDeletionReview =
        withContext(Dispatchers.IO) { reviewBookContactDeletionIo(source) }

    override suspend fun deleteBookContacts(review: DeviceContactBookDeletionReview) {
        withContext(Dispatchers.IO) { deleteBookContactsIo(review) }
    }

    override suspend fun isLinkedSourceAvailable(source: DeviceContactSource): Boolean {
        // Non-SIM sources use the interface's default answer, and only SIM sources get the checks
        // below.
        if (!source.isSim) return super.isLinkedSourceAvailable(source)
        // SIM sources need canLink and API level 31 (S) or newer, otherwise they count as
        // unavailable without any provider query.
        if (!source.canLink || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        return withContext(Dispatchers.IO) { isLinkedSourceAvailableIo(source) }
    }

    override suspend fun contacts(search: String): List<DeviceAddressContact> = withContext(Dispatchers.IO) { androidDeviceAddressBookContacts(search) }

    override suspend fun card(contact: DeviceAddressContact): VCardDocument = withContext(Dispatchers.IO) { cardIo(contact) }

    override suspend fun linkedSourceContacts(source: DeviceContactSource): List<DeviceAddressContact> =
        withContext(Dispatchers.IO) { linkedSourceContactsIo(source) }

    /**
     * A contact without rawId falls back to the aggregate card from card().
     */
    override suspend fun linkedCard(contact: DeviceAddressContact): VCardDocument =
        contact.rawId?.let { withContext(Dispatchers.IO) { linkedCardIo(contact) } } ?: card(contact)

    override suspend fun updateSimContact(contact: DeviceAddressContact, name: String, phone: String) {
        // Throws IllegalArgumentException before any permission prompt when the device is below S
        // or the lookup key lacks the "sim:" prefix.
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && contact.lookupKey.startsWith("sim:"))
        // error throws IllegalStateException carrying the message key, so callers see a failure
        // rather than a false result.
        if (!requestAndroidContactWritePermission()) error("contacts.android_permission")
        withContext(Dispatchers.IO) { updateSimContactIo(contact, name, phone) }
    }

    override suspend fun saveContact(contact: DeviceAddressContact?, source: DeviceContactSource, before: VCardDocument?, card: VCardDocument) {
        if (!requestAndroidContactWritePermission()) error("contacts.android_permission")
        withContext(Dispatchers.IO) { saveContactIo(source, contact, card, before) }
    }

    /**
     * Uses the same write-permission request as the save paths, so a grant here also covers later
     * saves.
     */
    override suspend fun requestTransferWritePermission(): Boolean = requestAndroidContactWritePermission()

    override suspend fun addMailContact(source: DeviceContactSource, name: String, email: String): Boolean {
        if (!requestAndroidContactWritePermission()) error("contacts.android_permission")
        return withContext(Dispatchers.IO) { addMailContactIo(source, email, name) }
    }

    override suspend fun writeLinkedContact(contact: DeviceAddressContact, source: DeviceContactSource, before: VCardDocument, card: VCardDocument): VCardDocument? =
        withContext(Dispatchers.IO) { writeLinkedContactIo(contact, source, before, card) }

    override suspend fun createLinkedContact(source: DeviceContactSource, card: VCardDocument): Pair<DeviceAddressContact, VCardDocument>? =
        withContext(Dispatchers.IO) { createLinkedContactIo(source, card) }

    override suspend fun createTransferContact(source: DeviceContactSource, card: VCardDocument): VCardDocument? =
        withContext(Dispatchers.IO) { createTransferContactIo(source, card) }

    override suspend fun prepareContactMove(contact: DeviceAddressContact): DeviceContactMoveSnapshot? {
        // Movable SIM contacts get a snapshot of their current card, skipping the IO preparation.
        if (contact.canMoveFromSim()) return DeviceContactMoveSnapshot(card(contact))
        return withContext(Dispatchers.IO) { prepareContactMoveIo(contact) }
    }

    // Returns the created raw contact only while it is still stored in the requested source.
    internal fun createdRawContact(resolver: ContentResolver, source: DeviceContactSource, id: Long): DeviceAddressContact? =
        resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.DATA_SET),
            "${ContactsContract.RawContacts._ID}=? AND ${ContactsContract.RawContacts.DELETED}=0",
            arrayOf(id.toString()),
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            // Account type, name and data set, with nulls read as empty strings, are combined into
            // a key that must equal the requested source's key.
            val actual = rawContactSourceKey(
                cursor.getString(0).orEmpty(),
                cursor.getString(1).orEmpty(),
                cursor.getString(2).orEmpty(),
            )
            // A raw contact that the provider stored under another account than the one requested
            // counts as not created.
            if (actual != source.key) return@use null
            // The result has a synthetic lookup key and an empty name, so id 42 yields lookup key
            // "raw:42" with rawId 42.
            DeviceAddressContact("raw:$id", "", setOf(source), rawId = id)
        }

    override suspend fun removeTransferredContact(contact: DeviceAddressContact, snapshot: DeviceContactMoveSnapshot): Boolean =
        withContext(Dispatchers.IO) { removeTransferredContactIo(contact, snapshot) }

    /** The snapshots checked by [prepareContactRemoval], by lookup key, until [deleteContact] uses them. */
    private val preparedRemovals = ConcurrentHashMap<String, DeviceContactMoveSnapshot>()

    override suspend fun prepareContactRemoval(contact: DeviceAddressContact, snapshot: DeviceContactMoveSnapshot) {
        // The interface's own checks run first, so if they throw, no snapshot is recorded.
        super.prepareContactRemoval(contact, snapshot)
        // Preparing the same lookup key again replaces the earlier snapshot, and deleteContact
        // uses only the latest one.
        preparedRemovals[contact.lookupKey] = snapshot
    }

    /** Deletes only against the prepared snapshot, so a contact changed since then stays. */
    override suspend fun deleteContact(contact: DeviceAddressContact): Boolean =
        preparedRemovals.remove(contact.lookupKey)?.let { removeTransferredContact(contact, it) } == true
}
