/*
 * Groups the rows and frames under an old master key with a new master row, its own rows and
 * frames, and a provider inventory version string.
 */
package de.teltedex.caldavmail.domain

class DavCalendarFollowingSplitGraph(
    val oldMasterKey: String,
    val oldRows: Map<String, DavDeviceCalendarRow>,
    val newMaster: DavDeviceCalendarRow,
    val newRows: Map<String, DavDeviceCalendarRow>,
    val oldFrames: Map<String, String>,
    val newFrames: Map<String, String>,
    val providerInventoryVersion: String,
)
