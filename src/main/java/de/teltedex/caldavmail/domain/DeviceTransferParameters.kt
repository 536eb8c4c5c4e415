package de.teltedex.caldavmail.domain

/**
 * An empty instance means no type and not preferred.
 */
data class DeviceTransferParameters(val type: String? = null, val preferred: Boolean = false)
