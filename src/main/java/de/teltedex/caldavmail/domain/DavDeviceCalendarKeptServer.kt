package de.teltedex.caldavmail.domain

/**
 * Pairs a calendar identity with the source inventory of the same source and generation.
 */
class DavDeviceCalendarKeptServer(
    val identity: DavDeviceCalendarIdentity,
    val inventory: DavDeviceCalendarSourceInventory
) {
    /**
     * Throws on construction when source or generation differ.
     */
    init {
        require(
            identity.source == inventory.source &&
                identity.generation == inventory.generation
        )
    }

    /**
     * Identity runs first; if it throws, inventory is not revalidated.
     */
    suspend fun revalidate() {
        identity.revalidate()
        inventory.revalidate()
    }
}
