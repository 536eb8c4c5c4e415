/*
 * Reads structured-name rows from the Android contacts data table and indexes their family, given,
 * middle, prefix and suffix parts both by raw contact ID and by contact ID. When an ID set is
 * given, the query runs once per batch of at most 400 contact IDs; with null, a single unfiltered
 * query covers every structured-name row. Within each query rows arrive super-primary first, then
 * primary, then by row ID, and only the first row per key is stored.
 */
@file:JvmName("AndroidContactNamesKt")

package de.teltedex.caldavmail.domain

import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract

fun readAndroidContactNames(
    resolver: ContentResolver,
    ids: Set<Long>?,
): AndroidContactNames {
    val byRaw = mutableMapOf<Long, ContactNameParts>()
    val byContact = mutableMapOf<Long, ContactNameParts>()
    // A null set becomes one null batch, meaning no ID filter; an empty set yields no batches, so
    // no query runs and both maps stay empty.
    val batches = ids?.chunked(400) ?: listOf(null)
    batches.forEach { batch ->
        val selection = buildString {
            append(
                "${ContactsContract.Data.MIMETYPE}=?",
            )
            if (batch != null) append(
                " AND ${ContactsContract.Data.CONTACT_ID} IN (${
                    batch.joinToString(",") { "?" }
                })",
            )
        }
        val args = buildList {
            add(
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            )
            // Appends one ID argument per placeholder, after the MIME type that fills the first
            // one.
            batch?.mapTo(this) { it.toString() }
        }.toTypedArray()
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName
                    .MIDDLE_NAME,
                ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
            ),
            selection,
            args,
            "${ContactsContract.Data.IS_SUPER_PRIMARY} DESC, " +
                "${ContactsContract.Data.IS_PRIMARY} DESC, ${ContactsContract.Data._ID} ASC",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val parts = ContactNameParts(
                    cursor.text(2),
                    cursor.text(3),
                    cursor.text(4),
                    cursor.text(5),
                    cursor.text(6),
                )
                // putIfAbsent with the primary-first sort keeps each key's preferred name and
                // ignores later rows.
                byRaw.putIfAbsent(cursor.getLong(0), parts)
                byContact.putIfAbsent(cursor.getLong(1), parts)
            }
        }
    }
    return AndroidContactNames(byRaw, byContact)
}

/**
 * A null column becomes an empty string.
 */
private fun android.database.Cursor.text(index: Int): String {
    return getString(index).orEmpty()
}
