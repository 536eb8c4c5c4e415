/*
 * Lists six phases a device can be in; transitions are not enforced here.
 */
package de.teltedex.caldavmail.domain

enum class DavDevicePhase {
    PREPARING,
    SEEDING,
    ACTIVE,
    SWITCHING,
    STOPPING,
    DETACHED,
}
