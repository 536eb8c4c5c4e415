/*
 * Reads a non-SIM device contact book from the Android raw contacts provider and deletes it in
 * guarded batches. reviewRawContactBook queries the undeleted raw contacts of the source's
 * account, marks a row writable unless it is flagged read-only or user profile, and validates the
 * result. deleteRawContactBook reads the book again and requires that read to equal the caller's
 * review. It then applies batches of assertions followed by deletes, and finally reads once more
 * to confirm the book is empty.
 */
package de.teltedex.caldavmail.domain

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

fun reviewRawContactBook(
    resolver: ContentResolver,
    device: String,
    source: DeviceContactSource
): DeviceContactBookDeletionReview {
    require(
        !source.isSim &&
            source.supportsBookContactDeletion
    ) { "contacts.device_book_read_only" }
    val arguments = mutableListOf<String>()
    // The account clause is appended after deleted=0, and its placeholder values are collected in
    // arguments in the same order.
    val selection = "deleted=0" + rawContactAccountSelection(source, arguments)
    val projection = buildList {
        add(ContactsContract.RawContacts._ID)
        add(ContactsContract.RawContacts.VERSION)
        add("raw_contact_is_read_only")
        add("raw_contact_is_user_profile")
    }.toTypedArray()
    val cursor = resolver.rawContactBookCursor(projection, selection, arguments)
        ?: throw ContactSourceUnavailable()
    val rows = cursor.use {
        // If the retry dropped a flag column, its index is -1 and that flag no longer blocks
        // writing.
        val readOnlyColumn = it.getColumnIndex(
            "raw_contact_is_read_only"
        )
        val profileColumn = it.getColumnIndex(
            "raw_contact_is_user_profile"
        )
        buildList {
            while (it.moveToNext()) {
                add(
                    DeviceContactBookRow(
                        key = it.getLong(0).toString(),
                        version = it.getLong(1),
                        writable = (
                            readOnlyColumn < 0 ||
                                it.isNull(readOnlyColumn) ||
                                it.getInt(readOnlyColumn) == 0
                            ) &&
                            (
                                profileColumn < 0 ||
                                    it.isNull(profileColumn) ||
                                    it.getInt(profileColumn) == 0
                                )
                    )
                )
            }
        }
    }
    // Validation throws on a non-positive id, a negative version or repeated keys.
    return DeviceContactBookDeletionReview(
        deviceKey = device,
        source = source,
        rows = rows
    ).also(
        DeviceContactBookDeletionReview::validate
    )
}

// Retries the query without an optional column the provider rejects.
private fun ContentResolver.rawContactBookCursor(
    projection: Array<String>,
    selection: String,
    arguments: List<String>
): Cursor? {
    var active = projection
    while (true) {
        try {
            return query(
                ContactsContract.RawContacts.CONTENT_URI,
                active,
                selection,
                arguments.toTypedArray(),
                ContactsContract.RawContacts._ID
            )
        } catch (failure: IllegalArgumentException) {
            // Only the two optional columns are dropped, and only when the error message names
            // one, so any other failure is rethrown and there are at most two retries.
            val optional =
                active.firstOrNull { column ->
                    column in setOf(
                        "raw_contact_is_read_only",
                        "raw_contact_is_user_profile"
                    ) &&
                        failure.message.orEmpty()
                            .contains(column, ignoreCase = true)
                } ?: throw failure
            active = active.filterNot { column ->
                column == optional
            }.toTypedArray()
        }
    }
}

suspend fun deleteRawContactBook(
    resolver: ContentResolver,
    review: DeviceContactBookDeletionReview
) {
    review.validate()
    require(
        review.canDelete &&
            !review.source.isSim
    ) {
        "contacts.device_book_read_only"
    }
    // The book is read again and must equal the stored review before anything is deleted.
    require(
        reviewRawContactBook(
            resolver,
            review.deviceKey,
            review.source
        ) == review
    ) {
        "contacts.device_book_changed"
    }
    val arguments = mutableListOf<String>()
    val account = rawContactAccountSelection(
        review.source,
        arguments
    )
    // Counts rows still expected in the book, so 250 rows split into batches of 100, 100 and 50
    // expect 250, 150 and 50 rows.
    var remaining = review.count
    review.rows.chunked(
        100
    ).forEach { batch ->
        coroutineContext.ensureActive()
        // Each batch first asserts that the book still holds exactly the rows not yet deleted.
        val operations = arrayListOf(
            ContentProviderOperation.newAssertQuery(
                ContactsContract.RawContacts.CONTENT_URI
            ).withSelection(
                "deleted=0$account",
                arguments.toTypedArray()
            ).withExpectedCount(remaining).build()
        )
        // Each row must still exist with its reviewed version, so an edit made since the review
        // fails the batch.
        batch.forEach { row ->
            operations +=
                ContentProviderOperation.newAssertQuery(
                    ContactsContract.RawContacts.CONTENT_URI
                ).withSelection(
                    "_id=? AND version=? AND deleted=0$account",
                    (
                        listOf(
                            row.key,
                            requireNotNull(row.version).toString()
                        ) + arguments
                        ).toTypedArray()
                ).withExpectedCount(1).build()
        }
        // The deletes come after every assertion in the batch.
        batch.forEach { row ->
            operations +=
                ContentProviderOperation.newDelete(
                    ContactsContract.RawContacts.CONTENT_URI
                ).withSelection(
                    "_id=? AND deleted=0$account",
                    (
                        listOf(row.key) + arguments
                        ).toTypedArray()
                ).withExpectedCount(1).build()
        }
        // Any provider failure is rethrown under the incomplete key, and batches already applied
        // stay deleted.
        try {
            resolver.applyBatch(
                ContactsContract.AUTHORITY,
                operations
            )
        } catch (failure: Exception) {
            throw IllegalStateException("contacts.device_book_incomplete", failure)
        }
        remaining -= batch.size
    }
    // A final read must find no undeleted rows left for the account.
    val after = reviewRawContactBook(
        resolver,
        review.deviceKey,
        review.source
    )
    check(after.count == 0) {
        "contacts.device_book_incomplete"
    }
}
