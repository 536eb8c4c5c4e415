package de.teltedex.caldavmail.ui

/** An address as the offline cache stores trusted image senders: trimmed and lower-case. */
internal fun normalizeEmailAddress(address: String): String = address.trim().lowercase()
