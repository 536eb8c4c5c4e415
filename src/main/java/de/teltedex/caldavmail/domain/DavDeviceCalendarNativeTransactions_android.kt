/*
 * Returns AndroidCalendarNativeTransactions as the default native calendar transactions
 * implementation.
 */
package de.teltedex.caldavmail.domain

fun defaultDavDeviceCalendarNativeTransactions(): DavDeviceCalendarNativeTransactions =
    AndroidCalendarNativeTransactions
