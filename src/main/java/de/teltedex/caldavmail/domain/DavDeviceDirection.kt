/*
 * Sync direction: both ways, DAV to device only, or device to DAV only.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceDirection { BOTH, DAV_TO_DEVICE, DEVICE_TO_DAV }
