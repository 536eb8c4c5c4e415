/*
 * Suspend callback whose invocation does nothing and returns Unit immediately.
 */
package de.teltedex.caldavmail.domain

internal object DavDeviceBridgeResumeContainerBlock : suspend () -> Unit {
    override suspend fun invoke() = Unit
}
