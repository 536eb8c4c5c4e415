/*
 * Overwrites the name and number of an existing SIM ADN record, found from the contact's
 * subscription and record index. Unless exactly one row changes, it throws with
 * contacts.sim_edit_failed.
 */
package de.teltedex.caldavmail.domain

import android.provider.SimPhonebookContract

fun updateSimContactIo(contact: DeviceAddressContact, name: String, phone: String) {
    val resolver = AndroidStorageEnvironment.applicationContext().contentResolver
    val (subscription, record) = simContactLocation(contact)
    val uri = SimPhonebookContract.SimRecords.getItemUri(
        subscription,
        SimPhonebookContract.ElementaryFiles.EF_ADN,
        record,
    )
    readSimCard(resolver, contact)
    check(resolver.update(uri, simValues(name, phone), null, null) == 1) { "contacts.sim_edit_failed" }
}
