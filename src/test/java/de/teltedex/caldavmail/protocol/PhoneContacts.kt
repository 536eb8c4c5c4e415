package de.teltedex.caldavmail.protocol

import android.content.ContentResolver
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName

/** Puts a contact into the phone's own storage (no account), as the phone's contacts app would: its name and, if given, a number. */
internal fun ContentResolver.insertPhoneContact(name: String, number: String? = null) {
    val rawId = insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues())!!.lastPathSegment!!.toLong()
    listOfNotNull(StructuredName.CONTENT_ITEM_TYPE to (StructuredName.DISPLAY_NAME to name), number?.let { Phone.CONTENT_ITEM_TYPE to (Phone.NUMBER to it) })
        .forEach { (type, value) ->
            insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                put(ContactsContract.Data.MIMETYPE, type)
                put(value.first, value.second)
            })
        }
}
