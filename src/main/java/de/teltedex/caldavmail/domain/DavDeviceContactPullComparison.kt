/*
 * Keeps a reference to sameDavDeviceContactPullData as a private function value that compares two
 * CollectionRecord values.
 */
package de.teltedex.caldavmail.domain

private val DavDeviceContactPullComparison: (CollectionRecord, CollectionRecord) -> Boolean =
    ::sameDavDeviceContactPullData
