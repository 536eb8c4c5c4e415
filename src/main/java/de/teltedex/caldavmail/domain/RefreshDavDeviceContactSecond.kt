package de.teltedex.caldavmail.domain

// Step that does nothing.
object RefreshDavDeviceContactSecond : suspend () -> Unit {
    /**
     * Also empty; invoking it has no effect and throws nothing itself.
     */
    override suspend fun invoke() {
    }
}
