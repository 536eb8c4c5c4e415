/*
 * Translates domain calendar objects into CalendarFileCodec calls for stored original calendar
 * documents and returns the codec's rewritten text or parsed result. Each edit turns a
 * CalendarOriginalComponent into a codec DocumentComponent built from its uid, recurrenceId,
 * valueType and timeZone, and passes CalendarEvent fields as codec arguments. The editing, reading
 * and inspection calls run inside originalContext, which applies the caller's time-zone string
 * around the codec work, or skips that when the string is empty. Components returned by the two
 * inspect functions carry those same four fields, so their output can be passed back directly as
 * edit targets.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.AndroidCalendarProjection
import de.teltedex.caldavmail.protocol.CalendarFileCodec
import java.time.ZoneId

/**
 * A null edited event passes null to the codec, because the safe call skips building the payload.
 * When an event is given, its payload is keyed by the event's calendarBaseUid.
 */
fun prepareCalendarOriginalMove(
    text: String, edited: CalendarEvent?, interpretationTimeZone: String,
): String = originalContext(interpretationTimeZone) { CalendarFileCodec.prepareOriginalMove(text, edited?.toProtocolPayload("", edited.calendarBaseUid())) }

/**
 * A null teamSequence selects the plain component edit. Any non-null value, including zero,
 * selects the team variant and passes it along. In both cases the payload is keyed by the target
 * component's uid rather than by an id taken from the event.
 */
fun editCalendarOriginalComponent(
    text: String, component: CalendarOriginalComponent, event: CalendarEvent,
    interpretationTimeZone: String, teamSequence: Int?,
): String = originalContext(interpretationTimeZone) {
    // Copies the component's four identifying fields into the codec target. The other edit
    // functions below repeat this same mapping.
    val target = CalendarFileCodec.DocumentComponent(component.uid, component.recurrenceId, component.valueType, component.timeZone)
    if (teamSequence == null) {
        CalendarFileCodec.editOriginalComponent(text, target, event.toProtocolPayload("", component.uid))
    } else {
        CalendarFileCodec.editOriginalTeamComponent(text, target, event.toProtocolPayload("", component.uid), teamSequence)
    }
}

fun replaceCalendarOriginalRequest(text: String, component: CalendarOriginalComponent, received: String, interpretationTimeZone: String): String =
    originalContext(interpretationTimeZone) {
        CalendarFileCodec.replaceOriginalRequest(text, CalendarFileCodec.DocumentComponent(component.uid, component.recurrenceId, component.valueType, component.timeZone), received)
    }

/**
 * Unlike the functions around it, this one takes no component target: the codec merges the
 * incoming text into the current text by uid alone.
 */
fun mergeMailCalendarFile(current: String, incoming: String, uid: String, context: String): String =
    originalContext(context) { CalendarFileCodec.mergeMailImport(current, incoming, uid) }

fun appendCalendarOriginalRequest(text: String, master: CalendarOriginalComponent, received: String, interpretationTimeZone: String): String =
    originalContext(interpretationTimeZone) {
        CalendarFileCodec.appendOriginalRequest(text, CalendarFileCodec.DocumentComponent(master.uid, master.recurrenceId, master.valueType, master.timeZone), received)
    }

fun replaceCalendarOriginalSeriesRequest(text: String, master: CalendarOriginalComponent, received: String, interpretationTimeZone: String): String =
    originalContext(interpretationTimeZone) {
        CalendarFileCodec.replaceOriginalSeriesRequest(text, CalendarFileCodec.DocumentComponent(master.uid, master.recurrenceId, master.valueType, master.timeZone), received)
    }

/**
 * requireNotNull throws IllegalArgumentException when the event has no recurrenceId. Only
 * occurrence events reach the codec, which receives that id together with the event's own
 * timeZoneId.
 */
fun materializeCalendarOriginalOccurrence(text: String, master: CalendarOriginalComponent, event: CalendarEvent, interpretationTimeZone: String): String =
    originalContext(interpretationTimeZone) {
        CalendarFileCodec.materializeOriginalOccurrence(
            text, CalendarFileCodec.DocumentComponent(master.uid, master.recurrenceId, master.valueType, master.timeZone),
            requireNotNull(event.recurrenceId), event.timeZoneId,
        )
    }

/**
 * This uses the same recurrenceId requirement and arguments as the materialize call, but asks the
 * codec to exclude the occurrence from the master.
 */
fun excludeCalendarOriginalOccurrence(text: String, master: CalendarOriginalComponent, event: CalendarEvent, interpretationTimeZone: String): String =
    originalContext(interpretationTimeZone) {
        CalendarFileCodec.excludeOriginalOccurrence(
            text, CalendarFileCodec.DocumentComponent(master.uid, master.recurrenceId, master.valueType, master.timeZone),
            requireNotNull(event.recurrenceId), event.timeZoneId,
        )
    }

/**
 * This is the counterpart of the exclusion. It has the same arguments and throws on the same
 * missing recurrenceId.
 */
fun restoreCalendarOriginalOccurrence(text: String, master: CalendarOriginalComponent, event: CalendarEvent, interpretationTimeZone: String): String =
    originalContext(interpretationTimeZone) {
        CalendarFileCodec.restoreOriginalOccurrence(
            text, CalendarFileCodec.DocumentComponent(master.uid, master.recurrenceId, master.valueType, master.timeZone),
            requireNotNull(event.recurrenceId), event.timeZoneId,
        )
    }

/**
 * The participant is matched case-insensitively against both maps. singleOrNull yields null when
 * there are no matches or more than one, for example keys "A@x" and "a@x". For the status that
 * null makes requireNotNull throw, while for the response revision it is passed on as null.
 */
fun editCalendarOriginalParticipation(text: String, component: CalendarOriginalComponent, event: CalendarEvent, participant: String, interpretationTimeZone: String): String =
    originalContext(interpretationTimeZone) {
        CalendarFileCodec.editOriginalParticipation(
            text, CalendarFileCodec.DocumentComponent(component.uid, component.recurrenceId, component.valueType, component.timeZone),
            participant, requireNotNull(event.attendeeStatuses.entries.singleOrNull { it.key.equals(participant, true) }).value.name,
            event.sequence, event.attendeeResponseRevisions.entries.singleOrNull { it.key.equals(participant, true) }?.value,
        )
    }

/**
 * The cancellation must be present, or the call throws. Both the event's sequence and the
 * cancellation's own sequence go to the codec.
 */
fun cancelCalendarOriginalComponent(text: String, component: CalendarOriginalComponent, event: CalendarEvent, interpretationTimeZone: String): String =
    originalContext(interpretationTimeZone) {
        val cancellation = requireNotNull(event.cancellation)
        CalendarFileCodec.cancelOriginalComponent(
            text, CalendarFileCodec.DocumentComponent(component.uid, component.recurrenceId, component.valueType, component.timeZone),
            event.sequence, CalendarFileCodec.Cancellation(cancellation.sequence, cancellation.stamp, cancellation.comment),
        )
    }

/**
 * The incoming status string is mapped through AndroidCalendarProjection.originalStatus before the
 * codec writes it.
 */
fun editDavCalendarOriginalStatus(text: String, component: CalendarOriginalComponent, status: String, context: String): String =
    originalContext(context) {
        CalendarFileCodec.editOriginalEventStatus(text, CalendarFileCodec.DocumentComponent(component.uid, component.recurrenceId, component.valueType, component.timeZone), AndroidCalendarProjection.originalStatus(status))
    }

/**
 * Each change pairs the previous minutes with the new minutes. ZoneId.of(context) is also
 * evaluated, and it throws for an empty or unknown id, so an empty context fails here.
 */
fun editDavCalendarOriginalReminders(text: String, component: CalendarOriginalComponent, changes: List<DavCalendarReminderChange>, context: String): String =
    originalContext(context) {
        CalendarFileCodec.editOriginalDisplayReminders(
            text, CalendarFileCodec.DocumentComponent(component.uid, component.recurrenceId, component.valueType, component.timeZone),
            changes.map { CalendarFileCodec.OriginalReminderChange(it.previousMinutes, it.minutes) }, ZoneId.of(context),
        )
    }

/**
 * The codec copies the document's component family under newUid.
 */
fun copyCalendarOriginalFamily(text: String, newUid: String, interpretationTimeZone: String): String =
    originalContext(interpretationTimeZone) { CalendarFileCodec.copyOriginalFamily(text, newUid) }

/**
 * Parsing runs inside the context so that times without an explicit zone are interpreted under the
 * given zone.
 */
fun readCalendarFileInContext(text: String, interpretationTimeZone: String): List<CalendarEvent> =
    originalContext(interpretationTimeZone) { text.readCalendarFile() }

fun readReceivedCalendarRequestInContext(text: String, interpretationTimeZone: String): CalendarEvent =
    originalContext(interpretationTimeZone) { text.readReceivedCalendarRequest() }

/**
 * Maps each codec component back to the domain type, using the same four fields the edit functions
 * need as targets.
 */
fun inspectCalendarOriginal(text: String, interpretationTimeZone: String): List<CalendarOriginalComponent> =
    originalContext(interpretationTimeZone) {
        CalendarFileCodec.originalContainerComponents(text).map { CalendarOriginalComponent(it.uid(), it.recurrenceId(), it.valueType(), it.timeZone()) }
    }

/**
 * This works like inspectCalendarOriginal, but reads the components of a generated export.
 */
fun inspectGeneratedCalendarExport(text: String, interpretationTimeZone: String): List<CalendarOriginalComponent> =
    originalContext(interpretationTimeZone) {
        CalendarFileCodec.generatedExportComponents(text).map { CalendarOriginalComponent(it.uid(), it.recurrenceId(), it.valueType(), it.timeZone()) }
    }

/**
 * No originalContext wraps this call, because each part carries its own interpretationTimeZone
 * into the codec. A selection can also give a standalone uid and an optional cancellation.
 */
fun exportCalendarOriginalDocuments(parts: List<CalendarOriginalExportPart>): CalendarFileExport {
    val exported = CalendarFileCodec.exportOriginalDocuments(parts.map { part ->
        CalendarFileCodec.OriginalExportPart(
            part.documentId, part.text, part.selected.map { selection ->
                CalendarFileCodec.OriginalExportSelection(
                    CalendarFileCodec.DocumentComponent(selection.component.uid, selection.component.recurrenceId, selection.component.valueType, selection.component.timeZone),
                    selection.standaloneUid,
                    selection.cancellation?.let { CalendarFileCodec.Cancellation(it.sequence, it.stamp, it.comment) },
                )
            }, part.generated, part.interpretationTimeZone,
        )
    })
    // The last value is true only when the exported text contains non-whitespace characters. A
    // blank export therefore gives false, whatever count the codec reports.
    return CalendarFileExport(exported.icalendar(), exported.eventCount(), exported.icalendar().isNotBlank())
}

/**
 * Projects the stored text into the form used for a CalDAV resource, under the given zone context.
 */
fun projectCalDavResource(text: String, interpretationTimeZone: String): String =
    originalContext(interpretationTimeZone) { CalendarFileCodec.forCalDavResource(text) }

/**
 * Returns the JVM's current default zone id, which depends on the running environment.
 */
fun calendarOriginalDefaultTimeZone(): String = ZoneId.systemDefault().id

/**
 * Delegates to the codec without any context wrapper.
 */
fun normalizeCalendarOriginalTimeZone(value: String): String =
    CalendarFileCodec.normalizeTimeZoneContext(value)

/**
 * Delegates to the codec without a time-zone context.
 */
fun calendarOriginalRequestUid(text: String): String =
    CalendarFileCodec.requestUidForContext(text)

// An empty context runs the block without a time-zone override.
private fun <T> originalContext(value: String, block: () -> T): T =
    if (value.isEmpty()) block() else CalendarFileCodec.withTimeZoneContext(value) { block() }

/** The codec reads used above, in the receiver form this file calls them. */
private fun String.readCalendarFile(): List<CalendarEvent> = readCalendarFile(this)

/**
 * The receiver form is a zero-argument extension, so the call with this resolves to the
 * one-argument readReceivedCalendarRequest rather than to itself.
 */
private fun String.readReceivedCalendarRequest(): CalendarEvent = readReceivedCalendarRequest(this)

/** The extension form the document sync calls; the same decoding as above. */
@JvmName("calendarOriginalBytesOf")
fun String.calendarOriginalBytes(): ByteArray = calendarOriginalBytes(this)
