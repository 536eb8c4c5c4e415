/*
 * Describes the rows of a device contact book reviewed for deletion, and validate checks that each
 * row's shape fits the source kind. SIM rows carry a SIM snapshot and a contact whose only source
 * is this one, while other rows carry a positive numeric id and a version.
 */
package de.teltedex.caldavmail.domain

data class DeviceContactBookDeletionReview(
    val deviceKey: String,
    val source: DeviceContactSource,
    val rows: List<DeviceContactBookRow>
) {
    val count: Int
        get() = rows.size
    /**
     * False for an empty book, and one non-writable row blocks the whole book.
     */
    val canDelete: Boolean
        get() = source.canCreate &&
            source.supportsBookContactDeletion &&
            rows.isNotEmpty() &&
            rows.all(DeviceContactBookRow::writable)

    fun validate() {
        require(
            deviceKey.isNotBlank() &&
                source.supportsBookContactDeletion &&
                rows.map { row -> row.key }.distinct().size == rows.size &&
                rows.all { row ->
                    if (source.isSim) {
                        // A SIM row is keyed by its contact's lookup key and has no version.
                        row.version == null &&
                            row.simSnapshot != null &&
                            row.simContact.let { contact ->
                                contact != null &&
                                    contact.lookupKey == row.key &&
                                    contact.sources.singleOrNull()
                                        ?.key == source.key
                            }
                    } else {
                        // Non-SIM keys are raw contact ids, so "0", "-3" or "abc" fail, and the
                        // version is required because deletion asserts on it.
                        row.key.toLongOrNull()?.let { id -> id > 0L } == true &&
                            row.version?.let { version -> version >= 0L } == true &&
                            row.simContact == null &&
                            row.simSnapshot == null
                    }
                }
        )
    }
}
