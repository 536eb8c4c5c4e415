/*
 * Returns the RadixChatPlaceTimeZones object as the default place time zone gateway.
 */
package de.teltedex.caldavmail.domain

fun defaultPlaceTimeZoneGateway(): PlaceTimeZoneGateway = RadixChatPlaceTimeZones
