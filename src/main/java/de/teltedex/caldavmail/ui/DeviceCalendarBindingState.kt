/*
 * Holds a device calendar's source and binding, both null by default, plus loaded and failed
 * flags.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceSource

internal data class DeviceCalendarBindingState(
    val source: DavDeviceSource? = null,
    val binding: DavDeviceBinding? = null,
    val loaded: Boolean = false,
    val failed: Boolean = false,
)
