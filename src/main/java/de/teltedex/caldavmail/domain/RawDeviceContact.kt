/*
 * Converts one Android raw contact into a vCard and writes vCard changes back to it as a batch of
 * content provider operations. readRawContact queries the raw contact row and its data rows and
 * turns each data row into RawFieldValue entries through the rawFields table. When a move source
 * is given, it also checks through rawMoveParameters whether every row can be carried over
 * unchanged, and records that as the completeForMove and completeForSync flags. The public read,
 * move and remove functions build on that snapshot. prepareRawDeviceContactWrite compares a new
 * card with the current rows and emits assert, insert, update and delete operations that fail as a
 * whole if the raw contact changed in the meantime.
 */
package de.teltedex.caldavmail.domain

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings

/**
 * Maps each supported vCard kind to a data MIME type and its columns, in vCard component order.
 * ORG, TITLE and ROLE all read from the single Organization row. BDAY and ANNIVERSARY share the
 * Event MIME type and are told apart only by the optional fourth argument, which must match the
 * row's DATA2 type.
 */
private val rawFields = listOf(
    RawField(
        VCardContactFieldKind.N,
        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
        listOf(
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PREFIX,
            ContactsContract.CommonDataKinds.StructuredName.SUFFIX
        )
    ),
    RawField(
        VCardContactFieldKind.EMAIL,
        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        listOf(ContactsContract.CommonDataKinds.Email.ADDRESS)
    ),
    RawField(
        VCardContactFieldKind.TEL,
        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
        listOf(ContactsContract.CommonDataKinds.Phone.NUMBER)
    ),
    RawField(
        VCardContactFieldKind.ORG,
        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
        listOf(ContactsContract.CommonDataKinds.Organization.COMPANY, ContactsContract.CommonDataKinds.Organization.DEPARTMENT)
    ),
    RawField(
        VCardContactFieldKind.TITLE,
        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
        listOf(ContactsContract.CommonDataKinds.Organization.TITLE)
    ),
    RawField(
        VCardContactFieldKind.ROLE,
        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
        listOf(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION)
    ),
    RawField(
        VCardContactFieldKind.URL,
        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
        listOf(ContactsContract.CommonDataKinds.Website.URL)
    ),
    RawField(
        VCardContactFieldKind.ADR,
        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
        listOf(
            ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
            ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
            ContactsContract.CommonDataKinds.StructuredPostal.STREET,
            ContactsContract.CommonDataKinds.StructuredPostal.CITY,
            ContactsContract.CommonDataKinds.StructuredPostal.REGION,
            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY
        )
    ),
    RawField(
        VCardContactFieldKind.NOTE,
        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
        listOf(ContactsContract.CommonDataKinds.Note.NOTE)
    ),
    RawField(
        VCardContactFieldKind.NICKNAME,
        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
        listOf(ContactsContract.CommonDataKinds.Nickname.NAME)
    ),
    RawField(
        VCardContactFieldKind.BDAY,
        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
        listOf(ContactsContract.CommonDataKinds.Event.START_DATE),
        ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
    ),
    RawField(
        VCardContactFieldKind.ANNIVERSARY,
        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
        listOf(ContactsContract.CommonDataKinds.Event.START_DATE),
        ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY
    )
)

/**
 * The generic data columns of a data row; rawMoveParameters rejects a row when any of them holds a
 * blob or a non-blank value outside the columns it supports.
 */
private val androidDataColumns = listOf(
    "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8",
    "data9", "data10", "data11", "data12", "data13", "data14", "data15"
)

/**
 * Per MIME type, maps Android type codes stored in DATA2 to vCard TYPE values. rawMoveParameters
 * uses it forwards when reading, and the write path uses it in reverse when storing a type. MIME
 * types without an entry carry no TYPE parameter.
 */
private val androidTransferTypes = mapOf(
    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE to mapOf(
        ContactsContract.CommonDataKinds.Phone.TYPE_HOME to "home",
        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE to "cell",
        ContactsContract.CommonDataKinds.Phone.TYPE_WORK to "work",
        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK to "fax,work",
        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME to "fax,home",
        ContactsContract.CommonDataKinds.Phone.TYPE_OTHER to "other",
        17 to "cell,work"
    ),
    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE to mapOf(
        ContactsContract.CommonDataKinds.Email.TYPE_HOME to "home",
        ContactsContract.CommonDataKinds.Email.TYPE_WORK to "work",
        ContactsContract.CommonDataKinds.Email.TYPE_OTHER to "other",
        ContactsContract.CommonDataKinds.Email.TYPE_MOBILE to "cell"
    ),
    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE to mapOf(
        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME to "home",
        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK to "work",
        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER to "other"
    ),
    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE to mapOf(
        ContactsContract.CommonDataKinds.Website.TYPE_HOME to "home",
        ContactsContract.CommonDataKinds.Website.TYPE_WORK to "work",
        ContactsContract.CommonDataKinds.Website.TYPE_OTHER to "other"
    )
)

// vCard parameters for the current data row, or null when the row holds data that cannot be carried over.
private fun rawMoveParameters(
    cursor: Cursor,
    mime: String,
    fields: List<RawField>,
    allowStructuredPostalDisplay: Boolean = false
): String? {
    // No matching field means the row's kind is not represented in the card, so it cannot be
    // carried over.
    if (fields.isEmpty()) return null
    // Collects every column the matched fields read; values in other data columns later make the
    // row untransferable.
    val supported = LinkedHashSet<String>()
    fields.forEach { supported.addAll(it.columns) }
    // DATA2 is read as a string so a blank or non-numeric value can be told apart from a known
    // code.
    val type = if (cursor.isNull(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA2))) {
        null
    } else {
        cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA2))
    }
    val transferType = androidTransferTypes[mime]
    val mappedType = transferType?.let {
        supported.add(ContactsContract.Data.DATA2)
        // The return inside let leaves the whole function, so a non-numeric code or one missing
        // from the map rejects the row. Example: a phone row whose DATA2 holds TYPE_FAX_WORK maps
        // to "fax,work", and an empty DATA2 gives no TYPE at all.
        if (type.isNullOrBlank()) null else it[type.toIntOrNull() ?: return null] ?: return null
    }
    // Each case adds columns Android fills on its own for that kind, so their values do not block
    // a transfer.
    when (mime) {
        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> supported.addAll(
            listOf(
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FULL_NAME_STYLE,
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_NAME_STYLE
            )
        )
        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE ->
            supported.add(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE ->
            supported.add(ContactsContract.CommonDataKinds.Event.TYPE)
        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> {
            // True when any structured postal column has text; the formatted address is then
            // tolerated only if the caller allows it.
            val structured = fields.any { field ->
                field.columns.any { cursor.getString(cursor.getColumnIndexOrThrow(it)).orEmpty().isNotBlank() }
            }
            if (allowStructuredPostalDisplay || !structured) supported.add(
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS
            )
        }
        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE -> {
            // Only nicknames of the default or an empty type can be expressed, so any other
            // nickname type rejects the row.
            if (type.isNullOrBlank() || type.toIntOrNull() == ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT) {
                supported.add(ContactsContract.CommonDataKinds.Nickname.TYPE)
            } else return null
        }
    }
    // A non-null blob in any data column, or non-blank text in a column not listed in supported,
    // means the vCard would lose data.
    val unsupported = androidDataColumns.any { column ->
        val index = cursor.getColumnIndexOrThrow(column)
        !cursor.isNull(index) &&
            (cursor.getType(index) == Cursor.FIELD_TYPE_BLOB ||
                (column !in supported && !cursor.getString(index).isNullOrBlank()))
    }
    if (unsupported) return null
    // Either the primary or the super-primary flag marks the row as preferred.
    val preferred = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Data.IS_PRIMARY)) != 0 ||
        cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Data.IS_SUPER_PRIMARY)) != 0
    // Example: a primary work email row yields ";TYPE=work;PREF=1", and a row with no type that is
    // not primary yields an empty string. Name rows never get PREF.
    return buildString {
        if (mappedType != null) append(";TYPE=").append(mappedType)
        if (preferred && mime != ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) append(";PREF=1")
    }
}

private fun readRawContact(
    resolver: ContentResolver,
    id: Long,
    moveSource: DeviceContactSource? = null,
    allowStructuredPostalDisplay: Boolean = false
): RawContactSnapshot {
    // With a move source, the read also checks whether everything can be carried over. Both flags
    // start true only in that mode and can only be cleared afterwards.
    val equivalence = moveSource != null
    var completeForMove = equivalence
    var completeForSync = equivalence
    // In move mode, seven account and option columns follow VERSION, which is why the indexes 1 to
    // 7 are used below.
    var version = resolver.query(
        ContactsContract.RawContacts.CONTENT_URI,
        arrayOf(ContactsContract.RawContacts.VERSION) + if (equivalence) {
            arrayOf(
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.DATA_SET,
                ContactsContract.RawContacts.STARRED,
                ContactsContract.RawContacts.CUSTOM_RINGTONE,
                ContactsContract.RawContacts.SEND_TO_VOICEMAIL,
                ContactsContract.RawContacts.RAW_CONTACT_IS_USER_PROFILE
            )
        } else emptyArray(),
        "${ContactsContract.RawContacts._ID}=? AND ${ContactsContract.RawContacts.DELETED}=0",
        arrayOf(id.toString()),
        null
    )?.use { if (it.moveToFirst()) {
        if (moveSource != null) {
            // The account type, name and data set must still form the same source key the caller
            // saw, or the read is aborted.
            val accountType = it.getString(1).orEmpty()
            val accountName = it.getString(2).orEmpty()
            val dataSet = it.getString(3).orEmpty()
            if (rawContactSourceKey(accountType, accountName, dataSet) != moveSource.key) {
                throw ContactSourceUnavailable()
            }
            val ringtone = it.getString(5).orEmpty()
            // A custom ringtone, the send-to-voicemail option or the user profile flag cannot be
            // expressed in the card, so any of them blocks a move.
            val tolerated = ringtone.isBlank() && it.getInt(6) == 0 && it.getInt(7) == 0
            // A starred contact is also not movable.
            completeForMove = it.getInt(4) == 0 && tolerated
        }
        // The VERSION value is the query's result. A missing row or a null cursor falls through to
        // the exception.
        it.getInt(0)
    }
    else null } ?: throw IllegalStateException("contacts.source_unavailable")

    var name = ""
    var nameId: Long? = null
    // distinct() removes columns named by several fields, such as START_DATE for both event kinds,
    // or DATA2 when it is also a generic data column.
    val columns = arrayOf(
        ContactsContract.Data._ID, ContactsContract.Data.MIMETYPE,
        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
        ContactsContract.Data.DATA2,
        ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
        *rawFields.flatMap { it.columns }.toTypedArray(),
        *(if (equivalence) androidDataColumns + listOf(
            ContactsContract.Data.IS_PRIMARY,
            ContactsContract.Data.IS_SUPER_PRIMARY
        ) else emptyList()).toTypedArray()
    ).distinct().toTypedArray()
    // Organization maps to three fields and Event to two, so one data row can feed several vCard
    // properties.
    val fields = rawFields.groupBy { it.mime }
    val values = resolver.query(
        ContactsContract.Data.CONTENT_URI,
        columns,
        "${ContactsContract.Data.RAW_CONTACT_ID}=?",
        arrayOf(id.toString()),
        ContactsContract.Data._ID
    )?.use { data ->
        buildList<RawFieldValue> {
            // Rows arrive ordered by _ID, so output order and the old-row order used when writing
            // are stable.
            while (data.moveToNext()) {
                val mime = data.getString(1)
                val dataId = data.getLong(0)
                // A second name row makes the contact incomplete for both purposes; the last name
                // row read supplies name and nameId.
                if (mime == ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) {
                    if (nameId != null) {
                        completeForMove = false
                        completeForSync = false
                    }
                    name = data.getString(2).orEmpty()
                    nameId = dataId
                }
                // Fields with a type constraint only match rows whose DATA2 equals it, so an event
                // that is neither a birthday nor an anniversary matches nothing.
                val matched = fields[mime].orEmpty().filter {
                    it.type == null || it.type == data.getInt(3)
                }
                // Outside move mode the parameters are the empty string, never null, so the flags
                // stay false as initialised.
                val parameters = if (equivalence) {
                    val allowPostalDisplay =
                        allowStructuredPostalDisplay &&
                            mime == ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                    rawMoveParameters(data, mime, matched, allowPostalDisplay)
                } else ""
                // When the formatted address may be written, a non-blank one still blocks a move,
                // even if rawMoveParameters accepted it.
                if (allowStructuredPostalDisplay &&
                    mime == ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                ) {
                    val formattedAddress = data.getString(
                        data.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)
                    )
                    if (!formattedAddress.isNullOrBlank()) completeForMove = false
                }
                // A rejected row always blocks a move. It blocks sync only when its kind is one of
                // the mapped fields, so unrelated rows such as photos do not.
                if (parameters == null) {
                    completeForMove = false
                    if (matched.isNotEmpty()) completeForSync = false
                }
                // Each matched field becomes its own value, so one Organization row may give ORG,
                // TITLE and ROLE entries.
                matched.forEach { field ->
                    val fieldValues = field.columns.map {
                        data.getString(data.getColumnIndexOrThrow(it)).orEmpty()
                    }.toMutableList()
                    // An address without structured parts keeps its formatted text in the street column.
                    if (field.kind == VCardContactFieldKind.ADR && fieldValues.all(String::isBlank)) {
                        // The ADR field's column list contains STREET, so the index lookup cannot
                        // return -1.
                        fieldValues[field.columns.indexOf(
                            ContactsContract.CommonDataKinds.StructuredPostal.STREET
                        )] = data.getString(
                            data.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)
                        ).orEmpty()
                    }
                    // Fields whose components are all blank are skipped, so an Organization row
                    // with only a company yields just ORG.
                    if (fieldValues.any(String::isNotBlank)) add(
                        RawFieldValue(
                            dataId, field, fieldValues,
                            parameters ?: "",
                            if (field.kind == VCardContactFieldKind.ADR) {
                                // For postal rows DATA1 is the formatted address column; it is
                                // kept so the write path can compare postal labels.
                                data.getString(data.getColumnIndexOrThrow(ContactsContract.Data.DATA1))
                            } else null
                        )
                    )
                }
            }
        }
    } ?: throw IllegalStateException("contacts.source_unavailable")

    // The raw contact must still have the same version and source after its rows were read.
    if (moveSource != null) {
        // True only if the row still exists with the same version and source key; a null cursor
        // counts as false.
        val currentVersion = resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.DATA_SET
            ),
            "${ContactsContract.RawContacts._ID}=? AND ${ContactsContract.RawContacts.DELETED}=0",
            arrayOf(id.toString()),
            null
        )?.use {
            it.moveToFirst() && it.getInt(0) == version &&
                rawContactSourceKey(
                    it.getString(1).orEmpty(),
                    it.getString(2).orEmpty(),
                    it.getString(3).orEmpty()
                ) == moveSource.key
        } == true
        if (!currentVersion) throw ContactSourceUnavailable()
    }
    // The device identifier is taken from the secure setting and becomes an empty string when it
    // is absent.
    val deviceId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID).orEmpty()
    return RawContactSnapshot(version, name, nameId, values, deviceId, completeForMove, completeForSync)
}

/**
 * Plain read without a move source: no completeness checks, and the flags are false.
 */
fun readRawDeviceCard(resolver: ContentResolver, contact: DeviceAddressContact): VCardDocument =
    readRawContact(resolver, checkNotNull(contact.rawId)).card(contact)

/**
 * Reads in move mode, so the contact must have exactly one source; single() throws otherwise.
 */
fun readTransferredRawDeviceCard(
    resolver: ContentResolver,
    contact: DeviceAddressContact,
    allowStructuredPostalDisplay: Boolean = false
): VCardDocument =
    readRawContact(
        resolver,
        checkNotNull(contact.rawId),
        contact.sources.single(),
        allowStructuredPostalDisplay
    ).card(
        contact
    )

/**
 * Used for synchronisation: the contact must be fully representable, and the built card must also
 * pass linkedDeviceFields, or the call fails with the same message.
 */
fun readDavDeviceRawCard(
    resolver: ContentResolver,
    contact: DeviceAddressContact
): VCardDocument {
    val rawId = requireNotNull(contact.rawId)
    val snapshot = readRawContact(
        resolver,
        rawId,
        contact.sources.single(),
        allowStructuredPostalDisplay = true
    )
    require(snapshot.completeForSync) { "contacts.unsupported_device_fields" }
    return snapshot.card(contact).also {
        require(linkedDeviceFields(it) != null) { "contacts.unsupported_device_fields" }
    }
}

/**
 * Returns null instead of throwing when the contact lacks a raw id, has more or fewer than one
 * source, may not be moved, lives on a SIM, or holds data the card cannot carry.
 */
fun prepareRawDeviceContactMove(
    resolver: ContentResolver,
    contact: DeviceAddressContact
): DeviceContactMoveSnapshot? {
    val rawId = contact.rawId ?: return null
    val source = contact.sources.singleOrNull() ?: return null
    if (!contact.canMoveFromDevice() || source.isSim) return null
    return readRawContact(resolver, rawId, source).let {
        if (!it.completeForMove) null
        else DeviceContactMoveSnapshot(it.card(contact), it.version)
    }
}

/**
 * Deletes the raw contact only if it still matches the snapshot the caller prepared.
 */
fun removeRawDeviceContact(
    resolver: ContentResolver,
    contact: DeviceAddressContact,
    snapshot: DeviceContactMoveSnapshot
): Boolean {
    val rawId = contact.rawId ?: return false
    val version = snapshot.version ?: return false
    // A fresh read must give a snapshot equal to the given one, so edits made since then stop the
    // removal.
    if (prepareRawDeviceContactMove(resolver, contact) != snapshot) return false
    val selection =
        "${ContactsContract.RawContacts._ID}=? AND ${ContactsContract.RawContacts.VERSION}=? AND ${ContactsContract.RawContacts.DELETED}=0"
    val args = arrayOf(rawId.toString(), version.toString())
    // The assert and the delete share the version check, so the batch fails instead of deleting a
    // contact edited between the read and the apply.
    val operations = arrayListOf(
        ContentProviderOperation.newAssertQuery(ContactsContract.RawContacts.CONTENT_URI)
            .withSelection(selection, args)
            .withExpectedCount(1)
            .build(),
        ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
            .withSelection(selection, args)
            .withExpectedCount(1)
            .build()
    )
    // The last result belongs to the delete; exactly one removed row means success.
    return resolver.applyBatch(ContactsContract.AUTHORITY, operations)
        .last().count == 1
}

/**
 * Builds the write plan and applies it straight away; the Long comes from the plan's apply.
 */
fun writeRawDeviceCard(
    resolver: ContentResolver,
    contact: DeviceAddressContact?,
    source: DeviceContactSource,
    before: VCardDocument?,
    card: VCardDocument,
    includeTransferMetadata: Boolean = false,
    verifySource: Boolean = false
): Long = prepareRawDeviceContactWrite(
    resolver, contact, source, before, card, includeTransferMetadata, verifySource
).apply(resolver)

fun prepareRawDeviceContactWrite(
    resolver: ContentResolver,
    contact: DeviceAddressContact?,
    source: DeviceContactSource,
    before: VCardDocument?,
    card: VCardDocument,
    includeTransferMetadata: Boolean = false,
    verifySource: Boolean = false,
    operationOffset: Int = 0,
    uri: (Uri) -> Uri = { it },
    allowStructuredPostalDisplay: Boolean = false,
    postalLabels: List<String?>? = null
): RawDeviceContactWritePlan {
    // The offset is where this plan's first operation will sit in the final batch, so back
    // references point at the right insert.
    require(operationOffset >= 0)
    val rawId = contact?.rawId
    // The source is passed only for transfer metadata, which turns on the completeness checks and
    // the TYPE and PREF parameters read from the rows.
    val current = rawId?.let {
        readRawContact(
            resolver,
            it,
            if (includeTransferMetadata) source else null,
            allowStructuredPostalDisplay
        )
    }
    val operations = mutableListOf<ContentProviderOperation>()
    if (rawId == null) {
        require(source.canCreate)
        // The "phone" key creates a contact with no account; any other key must decode into
        // account type, account name and data set, and blank parts are stored as null.
        val key = if (source.key == "phone") emptyList() else
            CollectionFields.decode(source.key)
        require(key.isEmpty() || key.size == 3)
        operations += ContentProviderOperation.newInsert(uri(ContactsContract.RawContacts.CONTENT_URI))
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, key.getOrNull(0)?.takeIf(String::isNotBlank))
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, key.getOrNull(1)?.takeIf(String::isNotBlank))
            .withValue(ContactsContract.RawContacts.DATA_SET, key.getOrNull(2)?.takeIf(String::isNotBlank))
            .build()
    } else {
        // Optimistic check: the contact as read now must produce the same raw card the caller
        // based its edit on, or the write is refused.
        require(contact!!.writable && current != null &&
            current.card(contact).raw == before?.raw &&
            (!includeTransferMetadata || current.completeForSync)
        ) { "contacts.source_changed" }
        val selectionName = ContactsContract.RawContacts._ID
        val versionName = ContactsContract.RawContacts.VERSION
        val args = mutableListOf(rawId.toString(), current.version.toString())
        // The source clause is appended after the id and version checks and uses the same argument
        // list.
        val sourceSelection = if (verifySource) {
            rawContactAccountSelection(source, args)
        } else ""
        // Every later operation depends on this assert, so a version or source change makes the
        // batch fail.
        operations += ContentProviderOperation.newAssertQuery(
            uri(ContactsContract.RawContacts.CONTENT_URI)
        ).withSelection(
            "$selectionName=? AND $versionName=? AND ${ContactsContract.RawContacts.DELETED}=0$sourceSelection",
            args.toTypedArray()
        ).withExpectedCount(1).build()
    }

    fun insert(mime: String) = ContentProviderOperation.newInsert(
        uri(ContactsContract.Data.CONTENT_URI)
    ).withValue(ContactsContract.Data.MIMETYPE, mime).let {
        // A new raw contact's id comes from its insert, which sits at operationOffset in the
        // combined batch.
        if (rawId == null) it.withValueBackReference(
            ContactsContract.Data.RAW_CONTACT_ID, operationOffset
        ) else it.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
    }

    // Asserts that the data row still belongs to the raw contact, then returns an update for it.
    fun update(id: Long) =
        operations.add(
            ContentProviderOperation.newAssertQuery(
                uri(ContactsContract.Data.CONTENT_URI)
            ).withSelection(
                "${ContactsContract.Data._ID}=? AND ${ContactsContract.Data.RAW_CONTACT_ID}=?",
                arrayOf(id.toString(), rawId.toString())
            ).withExpectedCount(1).build()
        ).let {
            ContentProviderOperation.newUpdate(
                uri(ContactsContract.Data.CONTENT_URI)
            ).withSelection(
                "${ContactsContract.Data._ID}=? AND ${ContactsContract.Data.RAW_CONTACT_ID}=?",
                arrayOf(id.toString(), rawId.toString())
            )
        }

    // Properties grouped by kind; the ADR group's order is also the order of postalLabels.
    val grouped = card.contactFields().groupBy { it.kind }
    // Looks up a property's label by its position in the ADR group; with no labels the formatted
    // address is written as null.
    fun formatted(property: VCardContactField?): String? =
        if (postalLabels == null) null else postalLabels[
            grouped[VCardContactFieldKind.ADR].orEmpty().indexOf(property)
        ]
    // Labels are accepted only together with formatted-address support, and only one per address.
    require(
        postalLabels == null ||
            (allowStructuredPostalDisplay &&
                postalLabels.size == grouped[VCardContactFieldKind.ADR].orEmpty().size)
    )
    // Parses the property's TYPE and PREF parameters from its header; a header that cannot be
    // parsed fails the write.
    fun metadata(property: VCardContactField): DeviceTransferParameters? =
        if (!includeTransferMetadata) null else
            requireNotNull(deviceTransferParameters(VCardProperty(property.header.substringBefore(';').uppercase(), property.header, property.values.firstOrNull()?.firstOrNull().orEmpty())))

    // Normalises values so stored rows and card values compare equal. Example: "tel:+4930123"
    // compares as "+4930123", and dates compare in the Android stored form when they can be
    // parsed.
    fun comparable(field: RawField, values: List<String>) = when (field.kind) {
        VCardContactFieldKind.TEL -> values.map { if (it.startsWith("tel:", ignoreCase = true)) it.substring(4) else it }
        VCardContactFieldKind.BDAY, VCardContactFieldKind.ANNIVERSARY ->
            values.map { parseContactDate(it)?.androidValue ?: it }
        else -> values
    }

    // The first rawFields entry is the structured name.
    val nameField = rawFields.first()
    val nameValues = grouped[nameField.kind].orEmpty().firstOrNull()?.values.orEmpty()
    val currentName = current?.fields?.firstOrNull { it.field == nameField }?.values.orEmpty()
    // Each name component list is joined with spaces after dropping blanks; for example a
    // given-name list of "Anna" and "Maria" is stored as "Anna Maria".
    val stored = nameField.columns.indices.map { nameValues.getOrElse(it) { listOf() }.filter(String::isNotBlank).joinToString(" ") }
    val oldStored = nameField.columns.indices.map { currentName.getOrElse(it) { "" } }
    // The name row is written only when the display name or a stored component differs.
    if (before?.displayName != card.displayName || stored != oldStored) {
        // An existing name row is updated after an ownership assert; otherwise a new one is
        // inserted.
        val builder = current?.nameId?.let { update(it) } ?: insert(nameField.mime)
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, card.displayName)
        nameField.columns.forEachIndexed { index, column -> builder.withValue(column, stored[index].takeIf { it.isNotBlank() }) }
        operations += builder.build()
    }
    // All other fields are matched separately, one RawField at a time.
    rawFields.drop(1).forEach { field ->
        val oldRows = current?.fields.orEmpty().filter { it.field == field }.toMutableList()
        val postal = field.kind == VCardContactFieldKind.ADR && postalLabels != null
        // Nicknames become one row per value. Other kinds become one row whose components are
        // joined with ", ", and rows with no text are dropped.
        val newRows = grouped[field.kind].orEmpty().flatMap { property ->
            if (field.kind == VCardContactFieldKind.NICKNAME)
                property.values.single().map { property to listOf(it) }
            else listOf(property to comparable(field, property.values.map { values ->
                values.filter(String::isNotBlank).joinToString(", ")
            }))
        }.filter { (_, values) -> values.any(String::isNotBlank) }
        // Rows that already exist unchanged are kept; the rest reuse old rows in order or get inserted.
        val changed = mutableListOf<Pair<VCardContactField, List<String>>>()
        newRows.forEach { (property, values) ->
            val parameters = metadata(property)
            // A stored row matches only with equal values and, when metadata is used, the same
            // TYPE and PREF. With postal labels, the formatted address must also be equal, or both
            // must be empty.
            val index = oldRows.indexOfFirst { stored ->
                comparable(field, stored.values) == values &&
                    (parameters == null || (
                        parameters.type == stored.parameters.substringAfter(";TYPE=", "").substringBefore(';')
                            .takeIf(String::isNotEmpty) &&
                            parameters.preferred == stored.parameters.contains(";PREF=1")
                    )) &&
                    (!postal || stored.formattedPostal == formatted(property) ||
                        (formatted(property) == null && stored.formattedPostal.isNullOrEmpty()))
            }
            // A matched old row is consumed, so duplicate values each need their own stored row.
            if (index >= 0) oldRows.removeAt(index) else changed += property to values
        }
        // Each changed value reuses the old row at the same position among the unmatched ones, or
        // gets a new row when they run out.
        changed.forEachIndexed { index, (property, values) ->
            val parameters = metadata(property)
            val old = oldRows.getOrNull(index)
            // New rows get their fixed DATA2 type, such as the birthday event type or the default
            // nickname type.
            val builder = if (old != null) update(old.id) else insert(field.mime).apply {
                field.type?.let { withValue(ContactsContract.Data.DATA2, it) }
                if (field.kind == VCardContactFieldKind.NICKNAME)
                    withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT)
            }
            if (parameters != null) {
                androidTransferTypes[field.mime]?.let { map ->
                    val column = ContactsContract.Data.DATA2
                    // Reverse lookup of the TYPE string; a value not in the map fails the write,
                    // and no TYPE clears DATA2.
                    val value = parameters.type?.let {
                        requireNotNull(map.entries.firstOrNull { entry -> entry.value == it }?.key)
                    }
                    builder.withValue(column, value)
                }
                // Updates always get an explicit primary flag; inserts only need it when
                // preferred, because a new row starts without it.
                if (rawId != null || parameters.preferred) builder.withValue(
                    ContactsContract.Data.IS_PRIMARY,
                    if (parameters.preferred) 1 else 0
                )
                // An updated row that is no longer preferred also loses its super-primary flag.
                if (rawId != null && !parameters.preferred) builder.withValue(
                    ContactsContract.Data.IS_SUPER_PRIMARY, 0
                )
            }
            // Blank components are stored as null, not as empty strings.
            field.columns.zip(values).forEach {
                builder.withValue(it.first, it.second.takeIf(String::isNotBlank))
            }
            // Postal rows always get the formatted address set, either to the caller's label or to
            // null.
            if (field.kind == VCardContactFieldKind.ADR)
                builder.withValue(
                    ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                    formatted(property)
                )
            operations += builder.build()
        }
        // Leftover old rows are removed. Organization rows are only cleared in this field's
        // columns, because the same row may still hold ORG, TITLE or ROLE values.
        oldRows.drop(changed.size).forEach { old ->
            if (field.mime == ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE) {
                operations += update(old.id).apply { field.columns.forEach { column -> withValue(column, null) } }.build()
            } else {
                operations += ContentProviderOperation.newDelete(
                    uri(ContactsContract.Data.CONTENT_URI)
                ).withSelection(
                    "${ContactsContract.Data._ID}=? AND ${ContactsContract.Data.RAW_CONTACT_ID}=?",
                    arrayOf(old.id.toString(), rawId.toString())
                ).withExpectedCount(1).build()
            }
        }
    }
    // The plan keeps the raw id and offset so it can be applied alone or joined with other plans
    // in one batch.
    return RawDeviceContactWritePlan(rawId, operationOffset, operations.toList())
}
