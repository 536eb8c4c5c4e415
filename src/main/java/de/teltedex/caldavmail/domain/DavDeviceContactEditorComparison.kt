/*
 * Keeps a reference to sameDavDeviceContactData as a private function value that compares two
 * CollectionRecord values.
 */
package de.teltedex.caldavmail.domain

private val DavDeviceContactEditorComparison: (CollectionRecord, CollectionRecord) -> Boolean =
    ::sameDavDeviceContactData
