/*
 * The two kinds of device container a binding can target: calendar or address book.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceKind { CALENDAR, ADDRESS_BOOK }
