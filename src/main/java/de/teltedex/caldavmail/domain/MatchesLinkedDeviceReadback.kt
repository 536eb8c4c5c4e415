package de.teltedex.caldavmail.domain

/** True when the device's read-back holds exactly the linked fields written (both sorted lists). */
internal fun List<String>.matchesLinkedDeviceReadback(readback: List<String>?): Boolean = readback == this
