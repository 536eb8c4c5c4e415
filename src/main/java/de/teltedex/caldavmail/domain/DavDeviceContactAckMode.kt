/*
 * Lists the three acknowledgement modes that a contact ack payload can carry.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceContactAckMode { ECHO, TRACK, RETAIN_LATER }
