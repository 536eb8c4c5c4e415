/*
 * Groups the per-contact reconnect items under one binding, target address book and operation.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactReconnectPlan(
    val binding: DavDeviceBinding,
    val target: AddressBook,
    val operation: DavDeviceOperation,
    val items: List<DavDeviceContactReconnectItem>
)
