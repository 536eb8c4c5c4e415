/*
 * Reads the device's native contacts behind one DAV address-book binding and turns them into an
 * inventory snapshot. inventory validates the binding and then passes
 * readStableDavDeviceContactInventory two lambdas: an ownership check and capture. capture queries
 * the account's raw contacts, then their data rows in batches. It then adds to each raw contact a
 * display_photo value that holds the photo's byte count and SHA-256 hex. Photo digests sit in a
 * shared, lock-guarded, insertion-ordered cache so unchanged photos are not streamed again. Row
 * count, encoded payload size, blob size and photo size are all capped, and going over any cap
 * throws.
 */
package de.teltedex.caldavmail.domain

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.util.Base64
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object AndroidDavDeviceContactContents : DavDeviceContactContents {
    /**
     * Byte ceiling for streaming one display photo; going past it aborts the whole inventory
     * rather than hashing further.
     */
    private const val MAX_PHOTO_BYTES = 32_000_000L

    // Photo digests keyed by a fingerprint of the raw contact and its photo rows; oldest entries are evicted first.
    private val photoDigests = LinkedHashMap<String, DavDeviceContactValue>()
    /**
     * Guards every access to photoDigests, because this singleton's cache can be reached by
     * concurrent inventory calls on IO threads.
     */
    private val photoDigestLock = Any()
    /**
     * Each name here becomes the key of its value in a raw row, looked up by cursor index in this
     * order.
     */
    private val rawColumns = arrayOf(
        ContactsContract.RawContacts._ID,
        ContactsContract.RawContacts.ACCOUNT_TYPE,
        ContactsContract.RawContacts.ACCOUNT_NAME,
        ContactsContract.RawContacts.DATA_SET,
        ContactsContract.RawContacts.VERSION,
        ContactsContract.RawContacts.DELETED,
        ContactsContract.RawContacts.DIRTY,
        ContactsContract.RawContacts.SOURCE_ID,
        ContactsContract.RawContacts.SYNC1,
        ContactsContract.RawContacts.SYNC2,
        ContactsContract.RawContacts.SYNC3,
        ContactsContract.RawContacts.SYNC4,
        ContactsContract.RawContacts.CONTACT_ID,
        ContactsContract.RawContacts.AGGREGATION_MODE,
        ContactsContract.RawContacts.STARRED,
        ContactsContract.RawContacts.CUSTOM_RINGTONE,
        ContactsContract.RawContacts.SEND_TO_VOICEMAIL,
        ContactsContract.RawContacts.RAW_CONTACT_IS_USER_PROFILE
    )
    /**
     * 25 columns in total: 6 identity and type fields, the generic data1 to data15 and data_sync1
     * to data_sync4; data14 is read below as the photo file id.
     */
    private val dataColumns = arrayOf(
        ContactsContract.Data._ID,
        ContactsContract.Data.RAW_CONTACT_ID,
        ContactsContract.Data.MIMETYPE,
        ContactsContract.Data.DATA_VERSION,
        ContactsContract.Data.IS_PRIMARY,
        ContactsContract.Data.IS_SUPER_PRIMARY
    ) + ((1..15).map { "data$it" }) + listOf("data_sync1", "data_sync2", "data_sync3", "data_sync4")

    /**
     * Fetched from the application context on every access instead of being held in a field.
     */
    private val resolver: ContentResolver
        get() = AndroidStorageEnvironment.applicationContext().contentResolver

    /**
     * Runs on the IO dispatcher; a binding that is not an address book, or one with no provider,
     * fails with IllegalArgumentException before any read.
     */
    override suspend fun inventory(binding: DavDeviceBinding): DavDeviceContactInventory =
        withContext(Dispatchers.IO) {
            binding.validate()
            require(binding.source.kind == DavDeviceKind.ADDRESS_BOOK)
            val provider = requireNotNull(binding.provider)
            val before = defaultDavDeviceContainers()
            readStableDavDeviceContactInventory(
                { before.checkOwner(binding, provider) },
                { capture(binding) }
            )
        }

    /**
     * Marks queries as coming from the sync adapter and scopes them to the binding's native
     * account type and name.
     */
    private fun Uri.nativeScope(binding: DavDeviceBinding): Uri = buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            getNativeAccountType(binding.source.kind)
        )
        .appendQueryParameter(
            ContactsContract.RawContacts.ACCOUNT_NAME,
            binding.nativeAccountName
        )
        .build()

    private fun capture(binding: DavDeviceBinding): DavDeviceContactInventory {
        // Shared by every read call and the photo step, so the limits apply to the whole
        // inventory, not to each query.
        var rows = 0
        var payloadChars = 0L
        fun read(
            uri: Uri,
            columns: Array<String>,
            selection: String,
            args: Array<String>
        ): List<DavDeviceContactRow> {
            return resolver.query(uri, columns, selection, args, null)?.use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        // Pre-increment means the 100,001st row across all queries fails.
                        if (++rows > 100_000) {
                            error("DAV-Kontaktinventur zu groß.")
                        }
                        val value = DavDeviceContactRow.of(
                            columns.mapIndexed { index, name -> name to cursor.value(index) }.toMap()
                        )
                        payloadChars += value.encode().length
                        if (payloadChars > 32_000_000L) {
                            error("DAV-Kontaktinventur zu groß.")
                        }
                        add(value)
                    }
                }
            } ?: error("Geräteadressbuch konnte nicht vollständig gelesen werden.")
        }

        val rawContacts = read(
            ContactsContract.RawContacts.CONTENT_URI.nativeScope(binding),
            rawColumns,
            "${ContactsContract.RawContacts.ACCOUNT_TYPE}=? AND " +
                "${ContactsContract.RawContacts.ACCOUNT_NAME}=?",
            arrayOf(DAV_DEVICE_CONTACT_ACCOUNT_TYPE, binding.nativeAccountName)
        )
        // Batches of 250 bound the placeholders per query; 600 raw contacts give queries with 250,
        // 250 and 100 ids, and none give no query.
        val rawDataRows = rawContacts.map { it.id }.chunked(250).flatMap { ids ->
            read(
                ContactsContract.Data.CONTENT_URI.nativeScope(binding),
                dataColumns,
                "${ContactsContract.Data.RAW_CONTACT_ID} IN (${ids.joinToString(",") { "?" }})",
                ids.map(Long::toString).toTypedArray()
            )
        }
        val withPhotos = rawContacts.map { row ->
            val media = rawDataRows.filter {
                it.long(ContactsContract.Data.RAW_CONTACT_ID) == row.id &&
                    it.text(ContactsContract.Data.MIMETYPE) ==
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
            }
            // Deleted raw contacts never get a photo; otherwise a photo row must carry a positive
            // data14, and a missing or non-numeric value counts as 0.
            val hasPhoto = row.long(ContactsContract.RawContacts.DELETED) == 0L && media.any {
                val photoFile = it.values[ContactsContract.Data.DATA14]?.value?.toLongOrNull() ?: 0L
                photoFile > 0L
            }
            val photoValue = if (!hasPhoto) { DavDeviceContactValue.text(null) } else {
                // The key covers the binding id, the whole raw row and its photo rows, so any
                // change there misses the cache and forces a rehash.
                val fingerprint = CollectionFields.encode(
                    binding.id,
                    row.encode(),
                    CollectionFields.encode(*media.map(DavDeviceContactRow::encode).toTypedArray())
                ).encodeToByteArray().let(::calendarOriginalDigest)
                // The lock is held only for the lookup, not while streaming, so concurrent misses
                // may hash the same photo twice.
                synchronized(photoDigestLock) { photoDigests[fingerprint] }
                    ?: run {
                        val digest = MessageDigest.getInstance("SHA-256")
                        var read = 0L
                        // A null stream from the resolver fails with IllegalArgumentException.
                        requireNotNull(resolver.openInputStream(davContactDisplayPhotoUri(binding, row.id)))
                            .use { input ->
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                while (true) {
                                    val chunk = input.read(buffer)
                                    if (chunk < 0) { break }
                                    read += chunk
                                    // Checked before digesting, so the chunk that crosses the
                                    // limit is never hashed.
                                    if (read > MAX_PHOTO_BYTES) {
                                        error("contacts.device_photo_too_large")
                                    }
                                    digest.update(buffer, 0, chunk)
                                }
                            }
                        if (read <= 0L) { error("contacts.device_photo_unreadable") }
                        DavDeviceContactValue.binaryDigest(
                            read,
                            digest.digest().joinToString("") { String.format("%02x", it) }
                        ).also {
                            synchronized(photoDigestLock) {
                                photoDigests[fingerprint] = it
                                // Lookups don't reorder a default LinkedHashMap, so the first key
                                // is the oldest insertion, and the map never holds more than
                                // 10,000 entries after a put.
                                while (photoDigests.size > 10_000) {
                                    photoDigests.remove(photoDigests.keys.first())
                                }
                            }
                        }
                    }
            }
            // Rows without a photo still get the column, as null text.
            val withPhoto = DavDeviceContactRow.of(
                row.values + ("display_photo" to photoValue)
            )
            // Only the growth from the added column is counted, since the plain row was already
            // counted in read.
            payloadChars += withPhoto.encode().length - row.encode().length
            if (payloadChars > 32_000_000L) { error("DAV-Kontaktinventur zu groß.") }
            withPhoto
        }
        // The raw rows carry photos, while the data rows are passed unchanged.
        return DavDeviceContactInventory.create(binding, withPhotos, rawDataRows)
    }

    private suspend fun DavDeviceContainers.checkOwner(
        binding: DavDeviceBinding,
        provider: DavDeviceProvider
    ) {
        // The snapshot taken before capture must belong to this device, hold contacts permission
        // and report the same provider as ready.
        if (deviceKey != binding.source.deviceKey) {
            error("DAV-Geräteadressbuch gehört zu einem anderen Gerät.")
        }
        if (!hasPermission(DavDeviceKind.ADDRESS_BOOK)) {
            error("contacts.permission_denied")
        }
        inspect(binding).also {
            if (!it.ready || it.provider != provider) {
                error("DAV-Geräteadressbuch ist nicht vollständig verfügbar.")
            }
        }
    }

    /**
     * Floats are stored as Double.toString text; blobs over 24,000,000 bytes are rejected, and the
     * rest become Base64 with no line breaks, so a 3-byte blob becomes 4 characters.
     */
    private fun Cursor.value(index: Int): DavDeviceContactValue = when (getType(index)) {
        Cursor.FIELD_TYPE_NULL -> DavDeviceContactValue.text(null)
        Cursor.FIELD_TYPE_INTEGER -> DavDeviceContactValue.integer(getLong(index))
        Cursor.FIELD_TYPE_FLOAT -> DavDeviceContactValue(
            DavDeviceContactValueType.REAL,
            getDouble(index).toString()
        )
        Cursor.FIELD_TYPE_STRING -> DavDeviceContactValue.text(getString(index))
        Cursor.FIELD_TYPE_BLOB -> getBlob(index).let {
            if (it.size > 24_000_000) {
                error("DAV-Kontaktfeld zu groß.")
            }
            DavDeviceContactValue(DavDeviceContactValueType.BINARY, Base64.encodeToString(it, Base64.NO_WRAP))
        }
        else -> error("Unbekannter nativer Kontaktfeldtyp.")
    }
}
