/*
 * Names the three options a contact recovery can choose between.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceContactRecoveryChoice { SAVED, DEVICE, SOURCE }
