/*
 * Passes every argument unchanged, in the same order, to linkSource.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * It differs from the call in linkSourceAndSync only in requiring a non-null address book. Being
 * private, it is reachable only from this file.
 */
private suspend fun linkSourceNow(
    selection: BookSelection,
    controller: MorgaCloudController,
    i18n: MorgaI18n,
    deviceSources: MutableState<DeviceContactSources?>,
    cardDavChoices: MutableState<List<ContactCardDavOrigin>>,
    bidirectional: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    book: DeviceAddressBook,
    status: MutableState<String?>,
    source: DeviceContactSource
) = linkSource(selection, controller, i18n, deviceSources, cardDavChoices, bidirectional, choosing, book, status, source)
