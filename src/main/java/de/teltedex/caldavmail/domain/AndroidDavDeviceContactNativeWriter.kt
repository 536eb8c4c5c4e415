/*
 * Writes one DAV-synced contact into the Android contacts provider as a single batch and reads
 * back the account's contact inventory. apply and inspect run on the IO dispatcher under one
 * shared mutex, and they check that this device owns the binding's address book before and after
 * touching the provider. apply compares the caller's expected revision with the current inventory,
 * builds the batch in prepare, runs the caller's hook, and then applies the batch. Assertion
 * operations at the head of the batch make the provider reject the whole batch if the raw contact
 * or its data rows changed since the caller's snapshot.
 */
package de.teltedex.caldavmail.domain

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.OperationApplicationException
import android.net.Uri
import android.provider.ContactsContract

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private object AndroidDavDeviceContactNativeWriter : DavDeviceContactNativeWriter {
    /**
     * Serializes apply and inspect through this object, so a read never sees a half-built write
     * from the same process.
     */
    private val lock = Mutex()
    /**
     * Both getters look up their dependency on every access instead of caching it.
     */
    private val contents:
        DavDeviceContactContents get() = defaultDavDeviceContactContents()
    private val resolver:
        ContentResolver get() = AndroidStorageEnvironment.applicationContext().contentResolver

    // Verifies that this device still holds the binding's address book and that it is ready.
    private suspend fun owned(binding: DavDeviceBinding) {
        // check throws IllegalStateException when the device key differs or address-book
        // permission is missing; the same check after provider work makes a call fail if ownership
        // was lost midway.
        val containers = defaultDavDeviceContainers()
        check(
            containers.deviceKey == binding.source.deviceKey &&
                containers.hasPermission(DavDeviceKind.ADDRESS_BOOK)
        )
        val state =
            containers.inspect(binding)
        check(state.ready && state.provider == binding.provider)
    }

    /**
     * Marks every URI as coming from a sync adapter for this app's account type and the binding's
     * account name, so deletes remove rows outright instead of flagging them DELETED, and
     * sync-adapter writes are scoped to that account.
     */
    private fun uri(base: Uri, binding: DavDeviceBinding): Uri = base.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            DAV_DEVICE_CONTACT_ACCOUNT_TYPE
        )
        .appendQueryParameter(
            ContactsContract.RawContacts.ACCOUNT_NAME,
            binding.nativeAccountName
        )
        .build()

    override suspend fun apply(
        request: DavDeviceContactNativeWrite,
        beforeApply: suspend () -> Unit,
    ): DavDeviceContactInventory = withContext(Dispatchers.IO) {
        lock.withLock {
            request.validate()
            owned(request.binding)
            val current = contents.inventory(request.binding)
            // The revision guards against a write landing between the caller's read and this call;
            // a mismatch aborts before any batch is built.
            if (current.revision != request.before.revision) {
                throw DavDeviceContactWritePreconditionChanged()
            }
            val operations = prepare(request)
            // The hook runs after the batch is built but before it is applied; because it may
            // suspend, ownership and cancellation are checked again afterwards.
            beforeApply()
            owned(request.binding)
            currentCoroutineContext().ensureActive()
            try {
                resolver.applyBatch(ContactsContract.AUTHORITY, operations)
            } catch (rollback: OperationApplicationException) {
                throw DavDeviceContactWriteRolledBack(rollback)
            }
            owned(request.binding)
            contents.inventory(request.binding)
        }
    }

    override suspend fun inspect(binding: DavDeviceBinding): DavDeviceContactInventory =
        withContext(Dispatchers.IO) {
            lock.withLock {
                // Ownership is checked on both sides so that an inventory read while the address
                // book changed hands is never returned.
                owned(binding)
                val inventory = contents.inventory(binding)
                owned(binding)
                inventory
            }
        }

    private fun prepare(
        request: DavDeviceContactNativeWrite,
    ): ArrayList<ContentProviderOperation> {
        val binding = request.binding
        val previous = request.rawId
        // When a deleted raw is restored, existing is null: the old row is purged below and the
        // card is written as a new raw. For example, rawId 42 with restoresDeletedRaw gives
        // previous 42 and existing null.
        val existing = previous.takeUnless { request.restoresDeletedRaw }
        val rawUri = uri(ContactsContract.RawContacts.CONTENT_URI, binding)
        val dataUri = uri(ContactsContract.Data.CONTENT_URI, binding)
        // Limits raw-contact matches to this app's account and to rows with no data set.
        val selection =
            "${ContactsContract.RawContacts.ACCOUNT_TYPE}=? AND " +
                "${ContactsContract.RawContacts.ACCOUNT_NAME}=? AND " +
                "${ContactsContract.RawContacts.DATA_SET} IS NULL"
        val accountArgs = arrayOf(DAV_DEVICE_CONTACT_ACCOUNT_TYPE, binding.nativeAccountName)
        val operations = ArrayList<ContentProviderOperation>()
        // Asserts that no other raw in the account already carries this entity key in SYNC2; the
        // previous raw is excluded so that rewriting it does not count as a duplicate.
        operations += ContentProviderOperation
            .newAssertQuery(rawUri)
            .withSelection(
                "$selection AND ${ContactsContract.RawContacts.SYNC2}=?" +
                    (previous?.let { " AND ${ContactsContract.RawContacts._ID}<>?" } ?: ""),
                accountArgs + request.operation.entityKey +
                    (previous?.let { arrayOf(it.toString()) } ?: emptyArray())
            )
            .withExpectedCount(0)
            .build()
        if (previous != null) {
            // single throws if the caller's snapshot does not contain the raw it names.
            val raw = request.before.rawContacts.single { it.id == previous }
            // Fails the batch unless the raw still has the snapshot's VERSION and DELETED values.
            operations += ContentProviderOperation
                .newAssertQuery(rawUri)
                .withSelection(
                    "$selection AND ${ContactsContract.RawContacts._ID}=? AND " +
                        "${ContactsContract.RawContacts.VERSION}=? AND " +
                        "${ContactsContract.RawContacts.DELETED}=?",
                    accountArgs + arrayOf(
                        previous.toString(),
                        raw.long(ContactsContract.RawContacts.VERSION).toString(),
                        raw.long(ContactsContract.RawContacts.DELETED).toString()
                    )
                )
                .withExpectedCount(1)
                .build()
            val data = request.before.data
                .filter { it.long(ContactsContract.Data.RAW_CONTACT_ID) == previous }
            // The count assertion catches data rows added or removed since the snapshot, and the
            // per-row DATA_VERSION assertions catch rows edited since then.
            operations += ContentProviderOperation
                .newAssertQuery(dataUri)
                .withSelection(
                    "${ContactsContract.Data.RAW_CONTACT_ID}=?",
                    arrayOf(previous.toString())
                )
                .withExpectedCount(data.size)
                .build()
            data.forEach { row ->
                operations += ContentProviderOperation
                    .newAssertQuery(dataUri)
                    .withSelection(
                        "${ContactsContract.Data._ID}=? AND " +
                            "${ContactsContract.Data.RAW_CONTACT_ID}=? AND " +
                            "${ContactsContract.Data.DATA_VERSION}=?",
                        arrayOf(
                            row.id.toString(),
                            previous.toString(),
                            row.long(ContactsContract.Data.DATA_VERSION).toString()
                        )
                    )
                    .withExpectedCount(1)
                    .build()
            }
        }
        val owner = "${ContactsContract.RawContacts._ID}=?"
        // Purges the flagged-deleted raw so that a fresh one can be inserted.
        if (request.restoresDeletedRaw) operations += ContentProviderOperation
            .newDelete(rawUri)
            .withSelection(
                "$selection AND $owner AND ${ContactsContract.RawContacts.DELETED}=1",
                accountArgs + previous.toString()
            )
            .withExpectedCount(1)
            .build()
        // A null original card means the entry is deleted, and the batch ends with removing the
        // raw.
        val card = request.original ?: run {
            operations += ContentProviderOperation
                .newDelete(rawUri)
                .withSelection("$selection AND $owner", accountArgs + existing.toString())
                .withExpectedCount(1)
                .build()
            // The batch is capped at 1,000 operations; a larger one throws
            // IllegalArgumentException before anything is applied.
            require(operations.size <= 1_000) { "contacts.device_batch_too_large" }
            return operations
        }
        // Metadata-only writes leave the card's data untouched and only restamp the sync columns
        // of an existing raw.
        if (request.metadataOnly) {
            require(existing != null)
            operations += prepareMarked(
                request,
                binding,
                ContentProviderOperation
                    .newUpdate(rawUri)
                    .withSelection("$selection AND $owner", accountArgs + existing.toString())
                    .withExpectedCount(1),
            )
            require(operations.size <= 1_000) { "contacts.device_batch_too_large" }
            return operations
        }

        val source = DeviceContactSource(
            rawContactSourceKey(DAV_DEVICE_CONTACT_ACCOUNT_TYPE, binding.nativeAccountName, ""),
            label = "DAV"
        )
        // Describes the existing raw so its current card can be read as the base for the write
        // plan; this stays null when a new raw is inserted.
        val contact = existing?.let {
            DeviceAddressContact("raw:$it", "", setOf(source), rawId = it)
        }
        val before =
            contact?.let { readTransferredRawDeviceCard(resolver, it, allowStructuredPostalDisplay = true) }
        val import = davDeviceContactImportProjection(card)
        // operationOffset tells the plan how many assertions precede its operations, so its back
        // references and rawInsertIndex point into the combined batch.
        val plan = prepareRawDeviceContactWrite(
            resolver = resolver,
            contact = contact,
            source = source,
            before = before,
            card = import.card,
            includeTransferMetadata = true,
            verifySource = true,
            operationOffset = operations.size,
            uri = { uri(it, binding) },
            allowStructuredPostalDisplay = true,
            postalLabels = import.postalLabels,
        )
        operations += plan.operations
        // preservePhoto keeps the stored photo whatever the card says.
        val photo = when {
            request.preservePhoto -> DavDeviceContactPhotoAction.KEEP
            else -> davDeviceContactPhotoAction(card)
        }
        when (photo) {
            DavDeviceContactPhotoAction.KEEP -> Unit
            // Only an existing raw can hold a photo row; no expected count is set, so a raw
            // without a photo does not fail the batch.
            DavDeviceContactPhotoAction.REMOVE -> if (existing != null) operations += ContentProviderOperation
                .newDelete(dataUri)
                .withSelection(
                    "${ContactsContract.Data.RAW_CONTACT_ID}=? AND " +
                        "${ContactsContract.Data.MIMETYPE}=?",
                    arrayOf(existing.toString(), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                )
                .build()
            DavDeviceContactPhotoAction.REPLACE -> {
                // The provider's maximum display dimension bounds how the card photo is prepared;
                // an empty cursor fails with contacts.device_photo_unreadable.
                val max = requireNotNull(
                    resolver.query(
                        ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
                        arrayOf(ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM),
                        null, null, null,
                    )
                ).use { cursor ->
                    check(cursor.moveToFirst()) { "contacts.device_photo_unreadable" }
                    cursor.getInt(0)
                }
                val photo = prepareDavDeviceContactPhoto(requireNotNull(contactPhoto(card)), max)
                // Any old photo row is removed before the new one is inserted, so the raw keeps at
                // most one photo row from this write.
                if (existing != null) operations += ContentProviderOperation
                    .newDelete(dataUri)
                    .withSelection(
                        "${ContactsContract.Data.RAW_CONTACT_ID}=? AND " +
                            "${ContactsContract.Data.MIMETYPE}=?",
                        arrayOf(existing.toString(), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    )
                    .build()
                operations += ContentProviderOperation
                    .newInsert(dataUri)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo)
                    .apply {
                        // A new raw's id is known only after the batch's insert runs, so the photo
                        // row borrows it by back reference to rawInsertIndex.
                        if (existing == null) withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            plan.rawInsertIndex
                        ) else withValue(ContactsContract.Data.RAW_CONTACT_ID, existing)
                    }
                    .build()
            }
        }
        val update = prepareRawUpdate(existing, rawUri, plan, selection, accountArgs)
        operations += prepareMarked(request, binding, update)
        require(operations.size <= 1_000) { "contacts.device_batch_too_large" }
        return operations
    }

    /**
     * Stamps the source id, binding id, entity key, operation id and generation into the raw's
     * sync columns and clears DIRTY so the provider does not report the write as a local edit.
     * SYNC2 is the entity key that the first assertion keeps unique.
     */
    private fun prepareMarked(
        request: DavDeviceContactNativeWrite,
        binding: DavDeviceBinding,
        update: ContentProviderOperation.Builder,
    ): ContentProviderOperation = update
        .withValue(ContactsContract.RawContacts.SOURCE_ID, request.sourceId)
        .withValue(ContactsContract.RawContacts.SYNC1, binding.id)
        .withValue(ContactsContract.RawContacts.SYNC2, request.operation.entityKey)
        .withValue(ContactsContract.RawContacts.SYNC3, request.operation.id)
        .withValue(ContactsContract.RawContacts.SYNC4, request.operation.generation.toString())
        .withValue(ContactsContract.RawContacts.DIRTY, 0)
        .build()

    private fun prepareRawUpdate(
        existing: Long?,
        rawUri: Uri,
        plan: RawDeviceContactWritePlan,
        selection: String,
        accountArgs: Array<String>,
    ): ContentProviderOperation.Builder = if (existing == null) {
        // The placeholder "0" is replaced at apply time by the id produced at rawInsertIndex. For
        // example, if the raw insert at index 1 yields id 57, this update matches _ID=57.
        ContentProviderOperation
            .newUpdate(rawUri)
            .withSelection("${ContactsContract.RawContacts._ID}=?", arrayOf("0"))
            .withSelectionBackReference(0, plan.rawInsertIndex)
            .withExpectedCount(1)
    } else {
        // For an existing raw, the update is confined to this account and that id, and it must
        // touch exactly one row.
        ContentProviderOperation
            .newUpdate(rawUri)
            .withSelection(
                "$selection AND ${ContactsContract.RawContacts._ID}=?",
                accountArgs + existing.toString()
            )
            .withExpectedCount(1)
    }
}

/** The device's contact writer the controller uses; the object itself stays private to this file. */
fun defaultDavDeviceContactNativeWriter(): DavDeviceContactNativeWriter = AndroidDavDeviceContactNativeWriter
