/*
 * Creates one JvmAddressBookGateway when the file loads, and each defaultAddressBookGateway call
 * returns that same instance.
 */
package de.teltedex.caldavmail.domain

private val addressBookGateway: AddressBookGateway = JvmAddressBookGateway()

fun defaultAddressBookGateway(): AddressBookGateway = addressBookGateway
