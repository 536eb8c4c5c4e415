/*
 * Pairs a contact source link with its label and mappings, and derives confirmed, pending and
 * included states from those mappings on each read.
 */
package de.teltedex.caldavmail.domain

data class ContactLinkedLocation(
    val link: ContactSourceLink,
    val displayLabel: String,
    val mappings: List<ContactSourceMapping>,
    val conflicted: Boolean = false,
    val syncPending: Boolean = false,
) {
    val confirmed: List<ContactSourceMapping> get() = mappings.filter { it.confirmed }
    /**
     * Only mappings that await creation and are also included count.
     */
    val pending: Boolean get() = mappings.any { it.pendingCreation && it.included }

    /** A selected mapping decides; otherwise excluded only when no confirmed mapping is included. */
    val included: Boolean get() {
        mappings.firstOrNull { it.selection }?.let { return it.included }
        // With no selection, an empty mapping list or any included confirmed mapping keeps the
        // location included.
        if (confirmed.isNotEmpty() && confirmed.none { it.included }) return false
        return true
    }
}
