/*
 * Moves a series resource to another collection, passing the source ETag and the semantic identity
 * bytes to the mover, and returns the mover's string result.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavSeriesMover

internal suspend fun moveSeries(
    draft: AccountDraft,
    operationId: String?,
    source: CalendarEvent,
    target: CalendarCollection,
    semanticIdentity: ByteArray,
): String {
    val mover = CalDavSeriesMover()
    val settings = draft.toProtocolSettings()
    // With an operation id the move is a copy and delete under that id; without one, a native move
    // is tried.
    return if (operationId != null) {
        mover.copyAndDelete(
            settings,
            source.resourceId,
            target.url,
            source.etag,
            semanticIdentity,
            operationId,
        )
    } else {
        try {
            mover.move(
                settings,
                source.resourceId,
                target.url,
                source.etag,
                semanticIdentity,
            )
        } catch (exception: CalDavSeriesMover.MoveUnsupported) {
            // The protocol-level unsupported error is rewrapped as a domain exception.
            throw CalDavSeriesMoveUnsupported(exception)
        }
    }
}
