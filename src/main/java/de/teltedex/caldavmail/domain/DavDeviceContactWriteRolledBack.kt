/*
 * Exception with message key contacts.device_write_rolled_back, wrapping the given failure as its
 * cause.
 */
package de.teltedex.caldavmail.domain

class DavDeviceContactWriteRolledBack(cause: Throwable) : IllegalStateException("contacts.device_write_rolled_back", cause)
