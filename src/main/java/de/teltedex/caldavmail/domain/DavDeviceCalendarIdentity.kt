/*
 * Wraps a confirmed DAV principal for a device calendar binding, checks its mailbox addresses on
 * construction, and turns an owner choice into a validated DavDeviceCalendarSetup. Callers read
 * suggestedOwnerAddress and requiresOwnerSelection to decide whether to prompt, then call setup.
 * setup first runs the injected checkCurrent, so a stale identity fails before any setup is built.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarIdentity(
    val source: DavDeviceSource,
    val generation: Long,
    val principal: CalendarPrincipalIdentity,
    preferredAddress: String,
    private val checkCurrent: suspend () -> Unit,
) {
    /**
     * Case-insensitive dedupe that keeps the first spelling seen, e.g. ["A@x", "a@x"] becomes
     * {"A@x"}.
     */
    val mailboxAddresses: Set<String> =
        principal.mailboxAddresses.distinctBy { it.lowercase() }.toSet()
    /**
     * A preferred address that matches case-insensitively wins in its trimmed form, e.g. " a@x "
     * gives "a@x"; otherwise an address is suggested only when there is exactly one.
     */
    val suggestedOwnerAddress = mailboxAddresses.firstOrNull {
        it.equals(preferredAddress.trim(), true)
    }?.let { preferredAddress.trim() } ?: mailboxAddresses.singleOrNull()

    init {
        require(principal.addressSetAvailable || mailboxAddresses.isEmpty())
        require(!principal.addressSetAvailable || principal.principalUrl.isNotBlank())
        require(mailboxAddresses.size <= 256)
        mailboxAddresses.forEach {
            require(it.isNotEmpty())
            DavDeviceCalendarSetup(it).validate()
        }
    }

    val requiresOwnerSelection: Boolean
        get() = mailboxAddresses.size > 1 && suggestedOwnerAddress == null

    /**
     * A null calendar or writable flag counts as false, and DAV_TO_DEVICE needs only a calendar
     * collection.
     */
    fun permits(direction: DavDeviceDirection): Boolean =
        principal.collectionIsCalendar == true &&
            (direction == DavDeviceDirection.DAV_TO_DEVICE ||
                principal.collectionWritable == true)

    suspend fun revalidate() = checkCurrent()

    suspend fun setup(
        ownerAddress: String? = suggestedOwnerAddress,
        unknownOwnerConfirmed: Boolean = false,
        maxReminders: Int = 5,
    ): DavDeviceCalendarSetup {
        revalidate()
        if (ownerAddress == null) {
            // No owner is allowed only when it is explicitly confirmed and the principal lists no
            // addresses.
            require(unknownOwnerConfirmed && mailboxAddresses.isEmpty()) {
                "Die eigene DAV-Adresse muss ausgewählt oder ausdrücklich als unbekannt bestätigt werden."
            }
            return DavDeviceCalendarSetup(maxReminders = maxReminders)
                .also { it.validate() }
        }
        val trimmed = ownerAddress.trim()
        require(principal.addressSetAvailable && mailboxAddresses.any { it.equals(trimmed, true) }) {
            "Die ausgewählte eigene Adresse gehört nicht zum bestätigten DAV-Principal."
        }
        return DavDeviceCalendarSetup(
            ownerAddress = trimmed,
            maxReminders = maxReminders,
        ).also { it.validate() }
    }
}
