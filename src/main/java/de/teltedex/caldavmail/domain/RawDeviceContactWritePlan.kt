/*
 * Runs the prepared contacts-provider operations in one applyBatch call. It returns rawId when one
 * was given, otherwise the id parsed from the result URI at rawInsertIndex.
 */
package de.teltedex.caldavmail.domain

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.provider.ContactsContract

class RawDeviceContactWritePlan(
    val rawId: Long?,
    val rawInsertIndex: Int,
    val operations: List<ContentProviderOperation>,
) {
    fun apply(resolver: ContentResolver): Long {
        val results = resolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(operations))
        return rawId ?: ContentUris.parseId(checkNotNull(results[rawInsertIndex].uri))
    }
}
