package de.teltedex.caldavmail.domain

const val DAV_DEVICE_MAX_INVENTORY_ROWS = 100_000

const val DAV_DEVICE_MAX_INVENTORY_CHARS = 32_000_000

// Captures repeatedly until two consecutive snapshots share a revision; gives up after three retries.
suspend fun <T> readStableDavDeviceContents(checkOwner: suspend () -> Unit, capture: suspend () -> T, revision: (T) -> String, changed: () -> Exception): T {
	// The owner is checked before the first capture and again just before returning.
	checkOwner()
	var previous = capture()
	// At most four captures in total: the initial one plus three retries.
	repeat(3) {
		val current = capture()
		if (revision(current) == revision(previous)) {
			checkOwner()
			return current
		}
		previous = current
	}
	throw changed()
}
