package de.teltedex.caldavmail.domain

// Step that does nothing.
object RefreshDavDeviceContactFirst : suspend () -> Unit {
    /**
     * Empty body: returns immediately and never suspends, so its call order has no effect.
     */
    override suspend fun invoke() {
    }
}
