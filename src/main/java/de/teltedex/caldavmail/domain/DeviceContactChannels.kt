/*
 * Sorts contact values into email and phone lists by MIME type.
 */
package de.teltedex.caldavmail.domain

import android.provider.ContactsContract.CommonDataKinds

internal class DeviceContactChannels {
    val emails: MutableList<String> = ArrayList()
    val phones: MutableList<String> = ArrayList()

    /**
     * Only the email item type goes to emails, so any other MIME type, including unknown ones,
     * lands in phones.
     */
    fun add(value: String, mime: String) {
        if (mime == CommonDataKinds.Email.CONTENT_ITEM_TYPE) {
            emails += value
        } else {
            phones += value
        }
    }
}
