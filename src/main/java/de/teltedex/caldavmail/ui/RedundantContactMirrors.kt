/*
 * Publishes contact mirrors into a Compose produced state. Without access it publishes an empty
 * list. With access it gathers address book repositories and the device's contact sources and
 * passes them to contactMirrors.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.ProduceStateScope
import de.teltedex.caldavmail.domain.DavMirror
import de.teltedex.caldavmail.domain.DavMirrorKind
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.contactMirrors
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.hiddenDavMirrors

internal suspend fun ProduceStateScope<List<DavMirror>>.loadContactMirrors(
    hasAccess: Boolean,
    device: DeviceAddressBook,
) {
    if (!hasAccess) {
        value = emptyList()
        return
    }
    val session = defaultMorgaCloudSessionStore().load()
    // The default repository is always included; a user-specific one is added only when a stored
    // session exists and has a userId.
    val repositories = listOfNotNull(
        defaultAddressBookRepository(),
        session?.userId?.let(::defaultAddressBookRepository),
    )
    val directSources = device.writableSources()
    // Writable sources come first and every contact's sources are appended after them, so
    // distinctBy keeps the writable entry when two sources share a key.
    val sources = (directSources + device.contacts("").flatMap { it.sources }).distinctBy { it.key }
    val hidden = hiddenDavMirrors(DavMirrorKind.CONTACTS)
    value = device.contactMirrors(sources, repositories, hidden, true)
}
