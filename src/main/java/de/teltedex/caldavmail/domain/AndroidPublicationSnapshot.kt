/*
 * Holds collection records and address-book contacts by id, and decides whether a published
 * Android contact row may be removed.
 */
package de.teltedex.caldavmail.domain

data class AndroidPublicationSnapshot(
    val records: Map<String, CollectionRecord>,
    val contacts: Map<String, AddressBookContact>,
) {
    fun canRemovePublishedRow(
        id: String,
        androidDeleted: Boolean,
        androidDirty: Boolean,
        baseline: PublishedContact?,
        current: PublishedContact?,
    ): Boolean {
        val record = records[id] ?: return false
        // Removal needs a deleted, conflict-free record, plus either an Android-side delete or a
        // clean row whose current revision still equals the baseline's; a null baseline rules out
        // the second case.
        return record.deleted && record.conflict == null &&
            (androidDeleted || (!androidDirty && baseline != null && current?.revision == baseline.revision))
    }
}
