/*
 * Asks CalDavSeriesMover for a fingerprint of the event's resource id and etag, using the account
 * settings.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavSeriesMover

internal suspend fun seriesMoveFingerprint(account: AccountDraft, event: CalendarEvent): ByteArray {
    return CalDavSeriesMover().fingerprint(
        account.toProtocolSettings(),
        event.resourceId,
        event.etag,
    )
}
