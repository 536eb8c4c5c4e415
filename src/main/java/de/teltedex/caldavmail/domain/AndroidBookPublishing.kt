/*
 * Publishes address books into the Android contacts provider, one account per book, and feeds
 * edits made on the device back into the books. A pass runs on the IO dispatcher under a mutex and
 * gathers books from a default repository and, when a session has a user id, from that user's
 * repository. It removes accounts whose book is gone, creates accounts for new books, then
 * reconciles each account's raw contact rows with the book snapshot. Each row keeps the book
 * contact id in SOURCE_ID, an encoded baseline projection in SYNC1 and a card hash in SYNC2, and a
 * three-way merge of baseline, book and device decides what is written where. Unresolved rows are
 * gathered into one conflict flag and thrown as an exception once every book has been handled, and
 * each write into a repository bumps the counter exposed as changes.
 */
package de.teltedex.caldavmail.domain

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds no sync state of its own beyond the lock and the counter; which accounts map to which
 * books lives in the account manager's user data and the contacts provider.
 */
internal object AndroidBookPublishing : DeviceBookPublishing {
    /**
     * Serializes whole passes. synchronizeLocked does not take it itself, so it may only be called
     * by code that already holds it.
     */
    internal val lock = Mutex()
    /**
     * Incremented once for each device-side import, edit or deletion accepted by a repository, so
     * a collector of changes sees a new value after each one.
     */
    private val state = MutableStateFlow(0)

    override val changes get() = state

    /**
     * These getters are re-evaluated on every access, so they always use the current application
     * context.
     */
    private val context get() = AndroidStorageEnvironment.applicationContext()
    private val manager get() = AccountManager.get(context)
    private val resolver get() = context.contentResolver

    /**
     * Both read and write contact permissions must be granted; if either is missing,
     * synchronizeLocked returns without touching anything.
     */
    private val permissionGranted: Boolean
        get() = listOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
        ).all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Returns false without syncing when the request is refused. Otherwise it runs a full pass
     * first, so sync exceptions reach the caller instead of a true result.
     */
    override suspend fun requestPermission(): Boolean {
        if (!requestAndroidContactWritePermission()) return false
        synchronize()
        return true
    }

    override fun hasPermission(): Boolean = permissionGranted

    /**
     * Account manager and content resolver calls block, so the whole pass runs on IO and holds the
     * lock from start to end, which keeps two passes from interleaving their writes.
     */
    override suspend fun synchronize() {
        withContext(Dispatchers.IO) {
            lock.withLock { synchronizeLocked() }
        }
    }

    /**
     * Precondition: the caller holds lock. Two exception messages come out of here: a failed
     * account or provider operation, and a conflict after all books have been processed.
     */
    internal suspend fun synchronizeLocked() {
        if (!permissionGranted) return
        val session = defaultMorgaCloudSessionStore().load()
        val userId = session?.userId
        // The default repository is always present; the user repository is added only when a
        // stored session carries a user id.
        val repositories = listOfNotNull(
            defaultAddressBookRepository(),
            userId?.let(::defaultAddressBookRepository),
        )
        // Books that a repository reports as conflicted are neither synced nor have their accounts
        // removed, but their presence makes the pass end in a conflict.
        val conflictedBooks = repositories.flatMap { it.conflictedAndroidPublicationBooks() }.toSet()
        // Maps book id to the book and the repository that owns it. If two repositories expose the
        // same id, associateBy keeps the later one, which is the user repository.
        val books = repositories.flatMap { repository ->
            repository.books().filter(AddressBook::canPublishToAndroid).map { it to repository }
        }.associateBy { (book) -> book.id }
        // Read once; accounts created later in this pass are not in this list, which is fine
        // because each book gets at most one account.
        val accounts = manager.getAccountsByType(MORGA_CONTACT_ACCOUNT_TYPE).toList()
        // An account whose book-id names neither a publishable nor a conflicted book is removed,
        // including one with no book-id at all. A removal the account manager refuses aborts the
        // pass.
        accounts.forEach { account ->
            val bookId = manager.getUserData(account, "book-id")
            if (bookId !in books && bookId !in conflictedBooks &&
                !manager.removeAccountExplicitly(account)
            ) {
                throw IllegalStateException("contacts.android_sync_failed")
            }
        }
        var conflict = conflictedBooks.isNotEmpty()
        books.values.forEach { (book, repository) ->
            if (book.id in conflictedBooks) return@forEach
            // Finds the book's account by its book-id user data and creates one when none exists.
            val account = accounts.firstOrNull { manager.getUserData(it, "book-id") == book.id } ?: createAccount(book)
            // syncBook is written first so the || never skips it; every book is synced even after
            // an earlier conflict.
            conflict = syncBook(account, book, repository) || conflict
        }
        // Thrown only after every book has been written, so one conflicted book does not hold back
        // the others.
        if (conflict) {
            throw IllegalStateException("contacts.android_sync_conflict")
        }
    }

    private fun createAccount(book: AddressBook): Account {
        // Queried afresh so that accounts created earlier in the same pass count as taken.
        // Example: a book "Work" with id "a1b2c3d4e5" while a "Work" account exists becomes "Work
        // (a1b2c3d4)".
        val taken = manager.getAccountsByType(MORGA_CONTACT_ACCOUNT_TYPE).mapTo(HashSet()) { it.name }
        // A name already used by another account gets a prefix of the book id appended.
        val name = if (book.name in taken) "${book.name} (${book.id.take(8)})" else book.name
        val account = Account(name, MORGA_CONTACT_ACCOUNT_TYPE)
        // This book-id user data is the only link synchronizeLocked uses to map an account back to
        // its book.
        val values = Bundle().apply { putString("book-id", book.id) }
        // The account manager refuses to add an account that already exists, and that refusal
        // aborts the pass.
        if (!manager.addAccountExplicitly(account, null, values)) {
            throw IllegalStateException("contacts.android_sync_failed")
        }
        // The settings row makes this account's contacts visible even without a group and marks
        // them for syncing.
        ContentValues().apply {
            put(ContactsContract.Settings.ACCOUNT_NAME, account.name)
            put(ContactsContract.Settings.ACCOUNT_TYPE, account.type)
            put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1)
            put(ContactsContract.Settings.SHOULD_SYNC, 1)
        }.also { resolver.insert(ContactsContract.Settings.CONTENT_URI, it) }
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1)
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true)
        return account
    }

    /**
     * Matches each raw row to a book contact by SOURCE_ID and removes every matched contact from
     * the pending map. Whatever is left at the end has no row yet and is inserted. Returns true
     * when any row or record was left unresolved; provider errors throw instead.
     */
    private suspend fun syncBook(
        account: Account,
        book: AddressBook,
        repository: AddressBookRepository,
    ): Boolean {
        val snapshot = repository.androidPublicationSnapshot(book.id)
        val contacts = snapshot.contacts.toMutableMap()
        // A conflicted record marks the book conflicted even when no row exists for it.
        var conflict = snapshot.records.values.any { it.conflict != null }
        readRows(account).forEach { row ->
            val record = row.sourceId?.let(snapshot.records::get)
            // The row of a conflicted record is left as it is, and its contact is dropped from the
            // pending map so that no second row gets inserted for it.
            if (record?.conflict != null) {
                row.sourceId?.let(contacts::remove)
                conflict = true
                return@forEach
            }
            // The book contact this row was last written from, or null when the book no longer
            // holds that id.
            val current = row.sourceId?.let(contacts::remove)
            // Deleted rows are not read; readContact either returns a contact or throws, so device
            // is null only for deleted rows.
            val device = if (row.deleted) null else readContact(row.id)
            // The projection written by the last successful writeRow, used as the common ancestor
            // in the merge.
            val baseline = row.baseline?.let(::decodeProjection)
            // A row never linked to the book and already deleted on the device only needs
            // removing; a version mismatch counts as a conflict.
            if (row.sourceId == null && row.deleted) {
                conflict = !removeRow(account, row) || conflict
                return@forEach
            }
            // A contact created on the device is imported into the book and linked to its row.
            if (row.sourceId == null && device != null) {
                // The uid is built from the book id and the row id, then used below to find the
                // card again after the import.
                val uid = importedVCardUid(CollectionFields.encode("morga-android-contact", book.id, row.id.toString()))
                // Name fallback: display name, then first phone, then first email. If all are
                // blank, nothing is imported and the row stays unlinked until a later pass.
                val name = device.name.ifBlank {
                    device.fields[VCardContactFieldKind.TEL]?.firstOrNull()
                        ?: device.fields[VCardContactFieldKind.EMAIL]?.firstOrNull()
                        ?: ""
                }
                if (name.isNotBlank()) {
                    val base = VCardDocument.create(name, uid = uid)
                    // Copies the device fields onto a fresh card. Its published projection serves
                    // as the book side for applyTo.
                    val raw = device.copy(name = name).applyTo(base, publishedContact(base))
                    // The counter moves only when importCards reports at least one imported card.
                    if (repository.importCards(book.id, listOf(raw)) > 0) state.value += 1
                    // The imported contact is found by its uid. writeRow then stores its id and
                    // baseline on this row, and the contact leaves the pending map so it is not
                    // inserted as a new row too.
                    val imported = repository.contacts(book.id).firstOrNull { it.card.uid == uid }
                    if (imported != null) {
                        conflict = !writeRow(account, row, imported, device, publishedContact(imported.card)) || conflict
                        contacts.remove(imported.id)
                    }
                }
                return@forEach
            }
            // The row points at a book contact that is gone. The snapshot decides whether removing
            // the row is safe given the device's deleted and dirty flags and its changes since the
            // baseline; otherwise the row is kept and flagged.
            if (current == null) {
                conflict = when {
                    snapshot.canRemovePublishedRow(
                        id = row.sourceId.orEmpty(),
                        androidDeleted = row.deleted,
                        androidDirty = row.dirty,
                        baseline = baseline,
                        current = device,
                    ) -> !removeRow(account, row) || conflict
                    else -> true
                }
                return@forEach
            }
            // Deleted on the device: the book contact is deleted only when SYNC2 still matches the
            // current card, meaning the book side has not changed since the last write, and the
            // repository accepts the deletion. On a hash mismatch the row stays and the book is
            // conflicted.
            if (row.deleted) {
                val canDelete = row.cardHash == importedVCardUid(current.card.raw) &&
                    record != null && repository.applyDeviceContactEdit(book.id, record, null)
                if (canDelete) state.value += 1
                conflict = if (canDelete) !removeRow(account, row) || conflict else true
                return@forEach
            }
            // Without both the device data and a baseline no three-way merge is possible.
            if (device == null || baseline == null) {
                conflict = true
                return@forEach
            }
            val morga = publishedContact(current.card)
            // A null merge means the book and the device changed the same data in incompatible
            // ways.
            val merged = mergePublishedContact(baseline, morga, device)
            if (merged == null) {
                conflict = true
                return@forEach
            }
            // applyTo throws PublishedOrganizationConflict when the merged organization data
            // cannot be carried back onto the card; that row is then left as a conflict.
            val raw = try {
                merged.applyTo(current.card, morga)
            } catch (_: PublishedOrganizationConflict) {
                conflict = true
                return@forEach
            }
            // The book is written only when the merge really changes the card, and a refused edit
            // leaves the row unwritten.
            val importedChange = raw != current.card
            val changed = current.copy(card = raw)
            if (importedChange) {
                if (record == null || !repository.applyDeviceContactEdit(book.id, record, raw)) {
                    conflict = true
                    return@forEach
                }
                state.value += 1
            }
            // The row is rewritten when the device marked it dirty, when SYNC2 no longer matches
            // the card, or when the merged revision differs from the device's, so book-side
            // changes reach the device.
            if (row.dirty || row.cardHash != importedVCardUid(raw.raw) || device.revision != merged.revision) {
                conflict = !writeRow(account, row, changed, device, merged) || conflict
            }
        }
        // Book contacts with no row on the device get a new raw row, with no device state to diff
        // against.
        contacts.values.forEach { contact ->
            conflict = !writeRow(account, null, contact, null, publishedContact(contact.card)) || conflict
        }
        return conflict
    }

    /**
     * Fields follow the projection order in readRows: baseline is SYNC1, cardHash is SYNC2, and
     * version drives the optimistic checks in removeRow and writeRow.
     */
    private data class RawRow(
        val id: Long,
        val sourceId: String?,
        val baseline: String?,
        val cardHash: String?,
        val version: Int,
        val deleted: Boolean,
        val dirty: Boolean,
    )

    /**
     * Reads every raw row of the account, including ones flagged deleted. A null cursor aborts the
     * pass.
     */
    private fun readRows(account: Account): List<RawRow> =
        resolver.query(
            accountUri(ContactsContract.RawContacts.CONTENT_URI, account),
            arrayOf(
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.SOURCE_ID,
                ContactsContract.RawContacts.SYNC1,
                ContactsContract.RawContacts.SYNC2,
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.DELETED,
                ContactsContract.RawContacts.DIRTY,
            ),
            "${ContactsContract.RawContacts.ACCOUNT_TYPE}=? AND ${ContactsContract.RawContacts.ACCOUNT_NAME}=?",
            arrayOf(account.type, account.name),
            null,
        )?.use { cursor ->
            buildList {
                // Cursor indexes match the projection above; DELETED and DIRTY are stored as
                // integers and any nonzero value means true.
                while (cursor.moveToNext()) add(RawRow(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5) != 0, cursor.getInt(6) != 0))
            }
        } ?: throw IllegalStateException("contacts.android_sync_failed")

    /**
     * Field kinds that map to one value in DATA1 of a single mime type; readContact and writeRow
     * both use this table.
     */
    private val fieldMimes = mapOf(
        VCardContactFieldKind.TEL to ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
        VCardContactFieldKind.EMAIL to ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        VCardContactFieldKind.URL to ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
        VCardContactFieldKind.NOTE to ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
        VCardContactFieldKind.NICKNAME to ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
    )

    /**
     * Only these two event types are read and written; other events on the device are ignored.
     */
    private val contactEventTypes = mapOf(
        VCardContactFieldKind.BDAY to ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
        VCardContactFieldKind.ANNIVERSARY to ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY,
    )

    /**
     * Builds the published projection of one raw contact from its data rows in _ID order. Blank
     * values and unknown mime types are skipped. A null cursor aborts the pass.
     */
    private fun readContact(id: Long): PublishedContact {
        var name = ""
        val fields = linkedMapOf<VCardContactFieldKind, MutableList<String>>()
        val companies = mutableListOf<PublishedCompany>()
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.CommonDataKinds.Organization.TITLE,
                ContactsContract.CommonDataKinds.Event.TYPE,
                ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
                ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
            ),
            "${ContactsContract.Data.RAW_CONTACT_ID}=?",
            arrayOf(id.toString()),
            "${ContactsContract.Data._ID}",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val value = cursor.getString(1)
                when (val mime = cursor.getString(0)) {
                    // Only DATA1 of the structured name row is kept; if there are several name
                    // rows, the last one wins.
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> name = value.orEmpty()
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                        fun add(kind: VCardContactFieldKind, value: String?) {
                            if (!value.isNullOrBlank()) fields.getOrPut(kind, ::mutableListOf) += value
                        }
                        // Title and job description from every organization row go into flat TITLE
                        // and ROLE lists, apart from the company entries.
                        add(VCardContactFieldKind.TITLE, cursor.getString(2))
                        add(VCardContactFieldKind.ROLE, cursor.getString(4))
                        // A company entry is kept only when its name or its department is
                        // non-blank.
                        PublishedCompany(
                            name = value.orEmpty(),
                            department = cursor.getString(5).orEmpty(),
                        ).takeIf { it.name.isNotBlank() || it.department.isNotBlank() }?.let(companies::add)
                    }
                    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE -> {
                        // Column 3 is the shared type column (DATA2). Events of other types are
                        // skipped, and dates that parseContactDate rejects are dropped.
                        contactEventTypes.entries.firstOrNull { it.value == cursor.getInt(3) }?.key?.let { kind ->
                            val date = value?.let { parseContactDate(it) }?.androidValue
                            if (!date.isNullOrBlank()) fields.getOrPut(kind, ::mutableListOf) += date
                        }
                    }
                    else -> fieldMimes.entries.firstOrNull { it.value == mime }?.let { (kind, _) ->
                        val nicknameType = cursor.isNull(3) ||
                            cursor.getInt(3) == ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT
                        if ((mime != ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE || nicknameType) &&
                            !value.isNullOrBlank()
                        ) {
                            fields.getOrPut(kind, ::mutableListOf) += value
                        }
                    }
                }
            }
        } ?: throw IllegalStateException("contacts.android_sync_failed")
        return PublishedContact(name, fields, companies)
    }

    /**
     * A false result (zero rows deleted) is treated by every caller as a conflict, not an error.
     */
    private fun removeRow(account: Account, row: RawRow): Boolean =
        // Only deletes the row if its version is unchanged since it was read.
        resolver.delete(
            accountUri(ContactsContract.RawContacts.CONTENT_URI, account),
            "${ContactsContract.RawContacts._ID}=? AND ${ContactsContract.RawContacts.VERSION}=?",
            arrayOf(row.id.toString(), row.version.toString()),
        ) == 1

    /**
     * Builds one batch that inserts or version-checks and updates the raw row, stores SOURCE_ID,
     * the desired projection as the new baseline and the card hash, clears DIRTY, and then changes
     * only the data kinds whose desired values differ from current. Returns false only when
     * organization data would move between rows; a failed assertion or expected count makes
     * applyBatch throw.
     */
    private fun writeRow(
        account: Account,
        row: RawRow?,
        contact: AddressBookContact,
        current: PublishedContact?,
        desired: PublishedContact,
    ): Boolean {
        val raw = accountUri(ContactsContract.RawContacts.CONTENT_URI, account)
        val data = accountUri(ContactsContract.Data.CONTENT_URI, account)
        val rawId = arrayOf(row?.id.toString())
        val operations = arrayListOf<android.content.ContentProviderOperation>()
        // For an existing row the assert query is added to operations before the update is
        // appended. For a new row the insert is operation 0, which every data insert references
        // through back reference 0.
        operations += if (row == null) {
            android.content.ContentProviderOperation.newInsert(raw)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
        } else {
            // The whole batch fails if the row's version changed since it was read.
            android.content.ContentProviderOperation.newAssertQuery(raw)
                .withSelection(
                    "${ContactsContract.RawContacts._ID}=? AND ${ContactsContract.RawContacts.VERSION}=?",
                    arrayOf(row.id.toString(), row.version.toString()),
                )
                .withExpectedCount(1)
                .build()
                .also(operations::add)
            android.content.ContentProviderOperation.newUpdate(raw)
                .withSelection("${ContactsContract.RawContacts._ID}=?", rawId)
                .withExpectedCount(1)
        }.withValue(ContactsContract.RawContacts.SOURCE_ID, contact.id)
            .withValue(ContactsContract.RawContacts.SYNC1, encodeProjection(desired))
            .withValue(ContactsContract.RawContacts.SYNC2, importedVCardUid(contact.card.raw))
            .withValue(ContactsContract.RawContacts.DIRTY, 0).build()
        // With no current projection (a new row) the name is always written, because the
        // comparison is against null.
        if (desired.name != current?.name) {
            writeRowDataRows(row, operations, data, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, listOf(ContentValues().apply { put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, desired.name) }))
        }
        fieldMimes.forEach { (kind, mime) ->
            val desiredValues = desired.fields[kind].orEmpty().sorted()
            val currentValues = current?.fields?.get(kind).orEmpty().sorted()
            if (desiredValues != currentValues) {
                val values = desired.fields[kind].orEmpty().toMutableList()
                val nicknameType = if (kind == VCardContactFieldKind.NICKNAME) {
                    " AND (${ContactsContract.CommonDataKinds.Nickname.TYPE} IS NULL OR ${ContactsContract.CommonDataKinds.Nickname.TYPE}=${ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT})"
                } else ""
                // Each existing data row whose value is still wanted consumes one desired value
                // and stays; the others are deleted, and the values left over are inserted.
                // Example: desired [a, b] against rows a and c deletes c and inserts b.
                row?.let { existing ->
                    resolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        arrayOf(ContactsContract.Data._ID, ContactsContract.Data.DATA1),
                        "${ContactsContract.Data.RAW_CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?$nicknameType",
                        arrayOf(existing.id.toString(), mime),
                        null,
                    )?.use { cursor ->
                        while (cursor.moveToNext()) {
                            if (!values.remove(cursor.getString(1))) {
                                operations += android.content.ContentProviderOperation.newDelete(data)
                                    .withSelection("${ContactsContract.Data._ID}=?", arrayOf(cursor.getLong(0).toString()))
                                    .build()
                            }
                        }
                    } ?: throw IllegalStateException("contacts.android_sync_failed")
                }
                // For a new raw row all values are inserted, since there are no existing rows to
                // match.
                values.forEach { value ->
                    android.content.ContentProviderOperation.newInsert(data)
                        .withValue(ContactsContract.Data.MIMETYPE, mime)
                        .withValue(ContactsContract.Data.DATA1, value)
                        .also { builder ->
                            when (kind) {
                                // New phone, email and website rows get the generic other type,
                                // and nicknames get the default type so readContact will read them
                                // back.
                                VCardContactFieldKind.TEL -> builder.withValue(
                                    ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
                                )
                                VCardContactFieldKind.EMAIL -> builder.withValue(
                                    ContactsContract.CommonDataKinds.Email.TYPE,
                                    ContactsContract.CommonDataKinds.Email.TYPE_OTHER,
                                )
                                VCardContactFieldKind.URL -> builder.withValue(
                                    ContactsContract.CommonDataKinds.Website.TYPE,
                                    ContactsContract.CommonDataKinds.Website.TYPE_OTHER,
                                )
                                VCardContactFieldKind.NICKNAME -> builder.withValue(
                                    ContactsContract.CommonDataKinds.Nickname.TYPE,
                                    ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT,
                                )
                                else -> Unit
                            }
                        }
                        .also {
                            if (row == null) it.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            else it.withValue(ContactsContract.Data.RAW_CONTACT_ID, row.id)
                        }.build().also(operations::add)
                }
            }
        }
        // Events are compared per type and, when they differ, every row of that type is deleted
        // and the desired dates inserted again.
        contactEventTypes.forEach { (kind, type) ->
            val desiredValues = desired.publishedValues(kind)
            val currentValues = current?.publishedValues(kind).orEmpty()
            if (desiredValues != currentValues) {
                row?.let {
                    operations += android.content.ContentProviderOperation.newDelete(data)
                        .withSelection(
                            "${ContactsContract.Data.RAW_CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=? AND ${ContactsContract.CommonDataKinds.Event.TYPE}=?",
                            arrayOf(it.id.toString(), ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, type.toString()),
                        )
                        .build()
                }
                desiredValues.forEach { value ->
                    android.content.ContentProviderOperation.newInsert(data)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Event.TYPE, type)
                        .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, value)
                        .also {
                            if (row == null) it.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            else it.withValue(ContactsContract.Data.RAW_CONTACT_ID, row.id)
                        }
                        .build().also(operations::add)
                }
            }
        }
        val desiredCompanies = desired.companies()
        val desiredTitles = desired.fields[VCardContactFieldKind.TITLE].orEmpty()
        val desiredRoles = desired.fields[VCardContactFieldKind.ROLE].orEmpty()
        val currentCompanies = current?.companies().orEmpty()
        val currentTitles = current?.fields?.get(VCardContactFieldKind.TITLE).orEmpty()
        val currentRoles = current?.fields?.get(VCardContactFieldKind.ROLE).orEmpty()
        // Organization rows are rebuilt only when companies, titles or roles differ from the
        // current projection.
        if (desiredCompanies != currentCompanies || desiredTitles != currentTitles || desiredRoles != currentRoles) {
            val existingRows = row?.let { readOrganizationRows(it.id).orEmpty() }.orEmpty()
            val plannedRows = updatePublishedOrganizationRows(
                existing = existingRows.map { it.values },
                companies = desiredCompanies,
                titles = desiredTitles,
                roles = desiredRoles,
            )
            // Rows holding values in columns this code does not manage are protected from having
            // their managed values moved elsewhere.
            val protected = existingRows.indices
                .filterTo(HashSet()) { index -> existingRows[index].hasOtherData }
            if (wouldReassignOrganizationData(existingRows.map { it.values }, plannedRows, protected)) {
                // Gives up rather than move organization data to another row.
                return false
            }
            // Planned rows pair with existing rows by index; an unchanged pair emits nothing and a
            // planned row with no partner is inserted.
            plannedRows.forEachIndexed { index, values ->
                val existing = existingRows.getOrNull(index)
                if (existing?.values != values) {
                    if (existing == null) {
                        android.content.ContentProviderOperation.newInsert(data)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .also {
                                if (row == null) it.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                else it.withValue(ContactsContract.Data.RAW_CONTACT_ID, row.id)
                            }
                            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, values.company.takeIf(String::isNotBlank))
                            .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, values.department.takeIf(String::isNotBlank))
                            .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, values.title.takeIf(String::isNotBlank))
                            .withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, values.role.takeIf(String::isNotBlank))
                            .build().also(operations::add)
                    } else {
                        val selection = arrayOf(existing.id.toString())
                        // Blank parts are written as null so that empty strings do not end up in
                        // the provider.
                        val operation = if (values.isEmpty() && !existing.hasOtherData) {
                            // An emptied row holding no other data is deleted.
                            android.content.ContentProviderOperation.newDelete(data)
                        } else {
                            android.content.ContentProviderOperation.newUpdate(data)
                                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, values.company.takeIf(String::isNotBlank))
                                .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, values.department.takeIf(String::isNotBlank))
                                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, values.title.takeIf(String::isNotBlank))
                                .withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, values.role.takeIf(String::isNotBlank))
                        }
                        // Expected count 1 makes the batch fail if the data row was removed in the
                        // meantime.
                        operations += operation.withSelection("${ContactsContract.Data._ID}=?", selection).withExpectedCount(1).build()
                    }
                }
            }
        }
        // All operations apply as one batch; on an assertion or count failure it throws, and that
        // aborts the whole pass.
        resolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(operations))
        return true
    }

    /**
     * For an existing raw row every data row of the mime type is deleted before the given values
     * are inserted; for a new row only the inserts are made, linked through back reference 0.
     */
    private fun writeRowDataRows(
        row: RawRow?,
        operations: MutableList<android.content.ContentProviderOperation>,
        data: Uri,
        mime: String,
        values: List<ContentValues>,
    ) {
        row?.let {
            operations += android.content.ContentProviderOperation.newDelete(data)
                .withSelection("${ContactsContract.Data.RAW_CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?", arrayOf(it.id.toString(), mime))
                .build()
        }
        values.forEach {
            android.content.ContentProviderOperation.newInsert(data)
                .withValues(it)
                .withValue(ContactsContract.Data.MIMETYPE, mime)
                .also { item ->
                    if (row == null) item.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    else item.withValue(ContactsContract.Data.RAW_CONTACT_ID, row.id)
                }
                .build().also(operations::add)
        }
    }

    /**
     * The provider row id, the four managed values, and whether any unmanaged column holds data.
     */
    private data class AndroidOrganizationRow(
        val id: Long,
        val values: PublishedOrganizationRow,
        val hasOtherData: Boolean,
    )

    /**
     * Reads the organization rows of one raw contact in _ID order. A null cursor aborts the pass.
     */
    private fun readOrganizationRows(id: Long): List<AndroidOrganizationRow> {
        val otherColumns = listOf(
            ContactsContract.CommonDataKinds.Organization.TYPE,
            ContactsContract.CommonDataKinds.Organization.LABEL,
            ContactsContract.CommonDataKinds.Organization.SYMBOL,
            ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
            ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
            ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME_STYLE,
            ContactsContract.Data.DATA11,
            ContactsContract.Data.DATA12,
            ContactsContract.Data.DATA13,
            ContactsContract.Data.DATA14,
            ContactsContract.Data.DATA15,
            ContactsContract.Data.SYNC1,
            ContactsContract.Data.SYNC2,
            ContactsContract.Data.SYNC3,
            ContactsContract.Data.SYNC4,
        )
        val knownColumns = listOf(
            ContactsContract.Data._ID,
            ContactsContract.CommonDataKinds.Organization.COMPANY,
            ContactsContract.CommonDataKinds.Organization.TITLE,
            ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
            ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
        )
        return resolver.query(
            ContactsContract.Data.CONTENT_URI,
            (knownColumns + otherColumns).toTypedArray(),
            "${ContactsContract.Data.RAW_CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?",
            arrayOf(id.toString(), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE),
            "${ContactsContract.Data._ID}",
        )?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        AndroidOrganizationRow(
                            id = cursor.getLong(0),
                            values = PublishedOrganizationRow(
                                company = cursor.getString(1).orEmpty(),
                                title = cursor.getString(2).orEmpty(),
                                role = cursor.getString(3).orEmpty(),
                                department = cursor.getString(4).orEmpty(),
                            ),
                            hasOtherData = otherColumns.indices.any { !cursor.isNull(knownColumns.size + it) },
                        )
                    )
                }
            }
        } ?: throw IllegalStateException("contacts.android_sync_failed")
    }
}
