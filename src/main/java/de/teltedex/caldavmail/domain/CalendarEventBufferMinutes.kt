package de.teltedex.caldavmail.domain

/** The buffer lengths a single event may override its share's buffers with, in minutes. */
val calendarEventBufferMinutes: List<Int> = calendarShareBufferMinutes
