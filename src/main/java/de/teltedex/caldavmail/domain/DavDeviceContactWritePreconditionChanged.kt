/*
 * Exception that always carries the fixed message key contacts.source_changed and no cause.
 */
package de.teltedex.caldavmail.domain

class DavDeviceContactWritePreconditionChanged : IllegalStateException("contacts.source_changed")
