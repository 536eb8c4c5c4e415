/*
 * Bridges the domain layer to the protocol codec and invitation service. Most functions run their
 * codec calls inside CalendarFileCodec.withTimeZoneContext, using the context string that callers
 * in this code pass as the document's interpretation time zone. Codec results are turned into
 * domain types through enum name lookups.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarFileCodec
import de.teltedex.caldavmail.protocol.CalendarOriginalReadback
import de.teltedex.caldavmail.protocol.InvitationResponseService
import de.teltedex.caldavmail.protocol.InvitationResponseStatus

fun prepareDavCalendarReplyScheduling(
    text: String,
    context: String,
    autoScheduling: Boolean,
): DavCalendarReplyScheduling = CalendarFileCodec.withTimeZoneContext(context) {
    val result = CalendarFileCodec.prepareOriginalReplyScheduling(
        text,
        autoScheduling,
    )
    // valueOf throws IllegalArgumentException if the codec returns an agent name that
    // DavCalendarReplyAgent lacks.
    DavCalendarReplyScheduling(
        result.text(),
        DavCalendarReplyAgent.valueOf(result.agent()),
    )
}

fun selectDavCalendarReplyComponent(
    text: String,
    component: CalendarOriginalComponent,
    context: String,
): String = CalendarFileCodec.withTimeZoneContext(context) {
    // Identifies the component by uid, recurrence id, value type and time zone.
    CalendarFileCodec.originalReplyComponent(
        text,
        CalendarFileCodec.DocumentComponent(
            component.uid,
            component.recurrenceId,
            component.valueType,
            component.timeZone,
        ),
    )
}

fun davCalendarOrganizerDeliveryFailed(
    text: String,
    actor: String,
): Boolean = CalendarOriginalReadback.organizerDeliveryFailed(text, actor)

fun prepareDavCalendarReplyMime(
    actor: String,
    parts: List<DavCalendarReplyPart>,
    submissionId: String,
    context: String,
): Pair<String, String> = CalendarFileCodec.withTimeZoneContext(context) {
    val service = InvitationResponseService()
    val components = parts.map {
        InvitationResponseService.CalendarReplyComponent(
            it.calendar,
            InvitationResponseStatus.valueOf(it.answer.name),
        )
    }
    val reply = service.prepareCalendarReplies(
        actor,
        components,
        "",
        submissionId,
    )
    // The first element is the subject and the second the encoded MIME, matching how MailDraft is
    // filled.
    reply.subject() to reply.encodedMime()
}
