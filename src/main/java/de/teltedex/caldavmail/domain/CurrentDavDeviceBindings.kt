/*
 * Exposes currentDavDeviceContactBindings() as a suspending function value with no arguments.
 */
package de.teltedex.caldavmail.domain

object CurrentDavDeviceBindings : suspend () -> List<DavDeviceBinding> {
    override suspend operator fun invoke(): List<DavDeviceBinding> = currentDavDeviceContactBindings()
}
