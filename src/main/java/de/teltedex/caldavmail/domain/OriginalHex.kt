package de.teltedex.caldavmail.domain

/**
 * A 64-digit lower-case hex id (file ids, generations, digests). Moved out of
 * CalendarOriginalDocuments.kt so the original references compile on their own.
 */
internal val originalHex = "[a-f0-9]{64}".toRegex()
