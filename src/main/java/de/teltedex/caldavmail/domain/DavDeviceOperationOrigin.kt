/*
 * Names the three origins a device operation can be tagged with.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceOperationOrigin { INITIAL_SEED, USER_CHANGE, ADMINISTRATION }
