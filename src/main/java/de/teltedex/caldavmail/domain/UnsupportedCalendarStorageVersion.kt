package de.teltedex.caldavmail.domain

/**
 * Thrown when stored calendar data was written by a newer format than this build reads, so the UI
 * can say so instead of treating the data as damaged.
 */
class UnsupportedCalendarStorageVersion : IllegalStateException("Unsupported calendar storage version")
