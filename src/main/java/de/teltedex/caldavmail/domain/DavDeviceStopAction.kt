package de.teltedex.caldavmail.domain

/** Device side effects for a stop request. */
enum class DavDeviceStopAction { KEEP, DELETE }
