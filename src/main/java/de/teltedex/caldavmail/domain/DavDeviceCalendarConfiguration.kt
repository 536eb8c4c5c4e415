/*
 * Reads, initializes and changes the direction of a device calendar configuration for a binding
 * and provider. All three calls suspend, and only changeDirection has a default body.
 */
package de.teltedex.caldavmail.domain

interface DavDeviceCalendarConfiguration {
    suspend fun read(
        binding: DavDeviceBinding,
        provider: DavDeviceProvider,
    ): DavDeviceCalendarConfigurationState

    suspend fun initialize(
        binding: DavDeviceBinding,
        provider: DavDeviceProvider,
        operation: DavDeviceOperation,
        setup: DavDeviceCalendarSetup,
    )

    /**
     * Configurations that cannot change the sync direction reject the request by default.
     */
    suspend fun changeDirection(batch: DavDeviceCalendarDirectionBatch) {
        // The message is a dotted code key, like the other device.calendar codes.
        throw IllegalStateException("device.calendar.direction.configuration_unavailable")
    }
}
