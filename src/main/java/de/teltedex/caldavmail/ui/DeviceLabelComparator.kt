/*
 * Orders device contact sources by their displayed label, ignoring letter case.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceContactSource

private class DeviceLabelComparator(private val i18n: MorgaI18n) : Comparator<DeviceContactSource> {
    /**
     * Compares the lowercased labels, so "abc" sorts before "Bcd".
     */
    override fun compare(a: DeviceContactSource, b: DeviceContactSource): Int =
        deviceLabel(i18n, a).lowercase().compareTo(deviceLabel(i18n, b).lowercase())
}
