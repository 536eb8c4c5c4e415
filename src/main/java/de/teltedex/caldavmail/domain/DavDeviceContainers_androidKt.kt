/*
 * Supplies the Android container implementation as the default DavDeviceContainers.
 */
package de.teltedex.caldavmail.domain

fun defaultDavDeviceContainers(): DavDeviceContainers = AndroidDavDeviceContainers

private const val BindingMarker = "morga-dav-binding-id"
