/*
 * Pairs a device contact source and its device key with an optional direct book selection, keyed
 * through linkKey.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.linkKey

data class ContactSourceChoice(
    val source: DeviceContactSource,
    val deviceKey: String,
    val direct: BookSelection? = null,
) {
    val key: String get() = source.linkKey(deviceKey)
}
