package de.teltedex.caldavmail.domain

/** The buffer lengths a share may set before and after each busy time, in minutes. */
val calendarShareBufferMinutes: List<Int> = listOf(0, 5, 10, 15, 30, 45, 60, 90, 120)
