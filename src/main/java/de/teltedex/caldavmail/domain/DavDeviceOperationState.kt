/*
 * Enumerates five operation states; the enum itself encodes no transition order.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceOperationState {
    PREPARED,
    DISPATCHING,
    CONFIRMED,
    NOT_APPLIED,
    SUSPENDED,
}
