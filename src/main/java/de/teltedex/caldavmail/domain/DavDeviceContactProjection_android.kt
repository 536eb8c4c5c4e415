/*
 * Builds a projection of one raw device contact for a DAV binding from the contact inventory, the
 * contact's live data rows and its card, folding photo, postal rows and leftover fields into one
 * value. The whole read runs on the IO dispatcher and is attempted at most four times. A pass
 * returns only when the inventory revision read after it matches the one read before it; otherwise
 * DavDeviceContactInventoryChanged is thrown. Data the card does not carry is encoded into a
 * residual, and only that residual's digest enters the projection.
 */
package de.teltedex.caldavmail.domain

import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readDavDeviceContactProjection(
    binding: DavDeviceBinding,
    rawId: Long,
): DavDeviceContactProjection = withContext(Dispatchers.IO) {
    val contents = defaultDavDeviceContactContents()
    val resolver = AndroidStorageEnvironment.applicationContext().contentResolver
    // Built once, outside the loop, with an empty name and a single DAV source keyed by the
    // binding's native account name; it serves only to address rawId for readDavDeviceRawCard.
    val contact = DeviceAddressContact(
        lookupKey = "raw:$rawId",
        name = "",
        sources = setOf(DeviceContactSource(
            rawContactSourceKey(DAV_DEVICE_CONTACT_ACCOUNT_TYPE, binding.nativeAccountName, ""),
            "DAV",
        )),
        rawId = rawId,
    )
    // Retry until the inventory revision is unchanged across the whole read.
    repeat(4) {
        val before = contents.inventory(binding)
        // singleOrNull fails both when rawId is absent and when it appears more than once.
        val raw = before.rawContacts.singleOrNull { it.id == rawId } ?: throw IllegalArgumentException("Required value was null.")
        val rows = before.liveData(rawId)
        val card = readDavDeviceRawCard(resolver, contact)
        val photoRows = rows.filter { it.text("mimetype") == ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }
        // Two or more photo rows are rejected rather than one being picked.
        if (photoRows.size > 1) throw IllegalArgumentException("contacts.unsupported_device_fields")
        val displayPhoto = raw.values["display_photo"]
        val displayPhotoBytes = when {
            displayPhoto?.type == DavDeviceContactValueType.BINARY_SHA256 -> readDavDeviceContactDisplayPhoto(binding, rawId, displayPhoto)
            else -> null
        }?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        // Precedence: bytes read for a BINARY_SHA256 display photo, then an inline BINARY display
        // photo, then the PHOTO value of the single photo row if it is BINARY.
        val photoSource = when {
            displayPhotoBytes != null -> DavDeviceContactValue(DavDeviceContactValueType.BINARY, displayPhotoBytes)
            displayPhoto?.type == DavDeviceContactValueType.BINARY -> displayPhoto
            else -> photoRows.singleOrNull()?.values?.get(ContactsContract.CommonDataKinds.Photo.PHOTO)?.takeIf { it.type == DavDeviceContactValueType.BINARY }
        }
        val photo = photoSource?.value?.let { bytes ->
            val mime = when {
                // The image type comes from the Base64 prefix, since the JPEG and PNG file
                // signatures encode to these leading characters; any other prefix aborts.
                bytes.startsWith("/9j/") -> "jpeg"
                bytes.startsWith("iVBORw0KGgo") -> "png"
                else -> throw IllegalStateException("contacts.device_photo_unreadable")
            }
            "data:image/$mime;base64,$bytes".also { validateContactPhoto(it) }
        }
        // A photo row that yields no usable photo is an error, not a silently dropped field.
        if (photoRows.isNotEmpty() && photo == null) throw IllegalArgumentException("contacts.device_photo_unreadable")
        // index is the position among postal rows in row order, and the count must match the
        // card's ADR values, so two postal rows against one ADR fails.
        val postal = rows.filter { it.text("mimetype") == ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE }.mapIndexed { index, row ->
            DavDeviceContactPostal(row.id, index, row.text("data1"))
        }
        if (postal.size != card.values("ADR").size) throw IllegalArgumentException("contacts.unsupported_device_fields")
        val represented = setOf(StructuredName.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE, Website.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE, Note.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
        // Rows enter the residual when their mimetype is not represented, or when they are events
        // whose data2 type is neither birthday nor anniversary, including a missing or non-numeric
        // type.
        val rowFields = rows.filter { row ->
            row.text("mimetype") !in represented || (row.text("mimetype") == ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE && row.values["data2"]?.value?.toIntOrNull() !in setOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY))
        }.map { it.encode() }.toTypedArray()
        // All four raw contact columns must be present; a missing one aborts the projection.
        val attributeFields = listOf(ContactsContract.RawContacts.STARRED, ContactsContract.RawContacts.CUSTOM_RINGTONE, ContactsContract.RawContacts.SEND_TO_VOICEMAIL, ContactsContract.RawContacts.RAW_CONTACT_IS_USER_PROFILE).map { (raw.values[it] ?: throw IllegalArgumentException("Required value was null.")).encode() }.toTypedArray()
        // Nested encoding keeps row fields and attribute fields as two separate groups.
        val residual = CollectionFields.encode(CollectionFields.encode(*rowFields), CollectionFields.encode(*attributeFields))
        // The revision and values returned come from `before`, which the second inventory read
        // confirms is still current.
        if (contents.inventory(binding).revision == before.revision) return@withContext DavDeviceContactProjection(binding.id, rawId, davDeviceContactNativeRevision(before, rawId), card, photo, postal, calendarOriginalDigest(residual.encodeToByteArray()))
    }
    // Reached only after all four passes saw the revision change.
    throw DavDeviceContactInventoryChanged()
}
