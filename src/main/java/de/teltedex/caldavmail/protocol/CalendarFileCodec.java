/*
 * Reads, validates, edits and writes iCalendar event text; its editing methods splice new text
 * into the raw span of one VEVENT so the rest of a stored calendar keeps its bytes.
 * calendarComponents yields unfolded component text for parsing, and physicalComponents and
 * physicalProperties yield raw offsets for splicing; both list VEVENTs in document order, so the
 * index of a DocumentComponent identity picks the same event in each. Most edits find that index,
 * build and fold replacement text, splice it, add missing VTIMEZONE blocks and then reject the
 * result unless the identity list matches what was expected. Parsing falls back to the
 * CalendarParsingContext zone.
 */
package de.teltedex.caldavmail.protocol;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.time.LocalDate;
import java.time.temporal.TemporalAccessor;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.ArrayDeque;
import java.util.Optional;
import java.time.DateTimeException;
import java.util.function.Function;
import java.time.LocalDateTime;

/**
 * Static-only helper; the private constructor keeps it from being instantiated, and its only state
 * is the per-thread edit time below.
 */
public final class CalendarFileCodec {

	/**
	 * Callable-like body that may throw any checked exception, so withOriginalEditTime and
	 * withTimeZoneContext can wrap codec calls that throw Exception and pass the result straight
	 * back.
	 */
	@FunctionalInterface
	public interface CalendarOperation<T>
	{
		T run()
				throws Exception;
	}

	/**
	 * Calendar preamble used when one VEVENT and its zones are rewrapped into a standalone
	 * calendar so the invitation parser can read them in isolation.
	 */
	private static final String HEADER = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n";
	/**
	 * Basic UTC date-time form of eight date digits, 'T', six time digits and 'Z'; milliseconds
	 * are dropped, which is why a pinned edit time must be a whole second.
	 */
	private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'")
			.withZone(ZoneOffset.UTC);
	/**
	 * Floating local date-time with no zone or suffix; it only formats values already placed in a
	 * zone, such as instant.atZone(zone), and is paired with a TZID parameter.
	 */
	private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss");
	/**
	 * Per-thread "now" for stamps written by edits; withOriginalEditTime sets it, originalEditNow
	 * reads it, and editComponentFields forces a new DTSTAMP whenever it is set.
	 */
	private static final ThreadLocal<Instant> ORIGINAL_EDIT_TIME = new ThreadLocal<>();
	/**
	 * Properties whose TZID parameter readEvent rewrites to the fixed offset of a non-changing
	 * VTIMEZONE before parsing; other properties keep their TZID.
	 */
	private static final Set<String> TIMEZONE_PROPERTIES = Set.of("DTSTART", "DTEND", "RECURRENCE-ID", "RDATE", "EXDATE");

	private CalendarFileCodec()
	{
	}

	/**
	 * Runs the operation with a pinned edit time and restores whatever the thread held before, so
	 * nested calls see the inner time and get the outer one back afterwards.
	 */
	public static <T> T withOriginalEditTime(long epochMillis, CalendarOperation<T> operation)
			throws Exception
	{
		// Rejects zero or negative times, times past the upper bound and times with a millisecond
		// part; for example 1500 ms would be cut to 1 s by the UTC formatter, so it is refused.
		if (epochMillis <= 0 || epochMillis > 253402300799000L || epochMillis % 1000 != 0)
			throw new IllegalArgumentException("Invalid original edit time");
		Instant previous = ORIGINAL_EDIT_TIME.get();
		ORIGINAL_EDIT_TIME.set(Instant.ofEpochMilli(epochMillis));
		try
		{
			return operation.run();
		}
		finally
		{
			// With no earlier value the slot is removed rather than set to null, so the thread
			// holds no pinned time once the outermost call returns, even after an exception.
			if (previous == null)
				ORIGINAL_EDIT_TIME.remove();
			else
				ORIGINAL_EDIT_TIME.set(previous);
		}
	}

	/**
	 * Pinned time when one is set on this thread, otherwise the system clock.
	 */
	private static Instant originalEditNow()
	{
		Instant fixed = ORIGINAL_EDIT_TIME.get();
		return fixed == null ? Instant.now() : fixed;
	}

	/**
	 * Resolves the context string (blank is refused) and runs the operation inside
	 * CalendarParsingContext, so readers that default to CalendarParsingContext.zone() use this
	 * zone for floating times.
	 */
	public static <T> T withTimeZoneContext(String context, CalendarOperation<T> operation)
			throws Exception
	{
		return CalendarParsingContext.with(requireDefaultTimeZone(context), operation);
	}

	/**
	 * Returns the id of the resolved zone, so spelling variants become one canonical id; for
	 * example " UTC " is trimmed and comes back as "UTC".
	 */
	public static String normalizeTimeZoneContext(String value)
	{
		return requireDefaultTimeZone(value).getId();
	}

	/**
	 * Each VEVENT must carry exactly one non-blank UID, and the whole document must name exactly
	 * one distinct UID; a master and its overrides share it and so pass, while a file with no
	 * VEVENT leaves the set empty and fails.
	 */
	public static String requestUidForContext(String input)
	{
		HashSet<String> uids = new HashSet<>();
		// A leading byte-order mark is dropped first, because calendarComponents expects the text
		// to start with BEGIN:VCALENDAR.
		for (Component component : calendarComponents(input.startsWith("\uFEFF") ? input.substring(1) : input))
		{
			if (!component.kind.equals("VEVENT"))
				continue;
			if (eventFields(component.text).getOrDefault("UID", Collections.emptyList()).size() != 1)
				throw invalid();
			// The component text is already unfolded by calendarComponents, so the first top-level
			// UID line holds the whole value; trimming removes stray spaces before it is split at
			// the separator and unescaped.
			String line = topLevelProperty(component.text, "UID").trim();
			String uid = ICalendarInvitationParser.unescape(propertyValue(line));
			if (uid.isBlank())
				throw invalid();
			uids.add(uid);
		}
		if (uids.size() != 1)
			throw invalid();
		return uids.iterator().next();
	}

	/**
	 * Produces a copy holding only the VEVENT and VTIMEZONE children of the calendar, with
	 * calendar-level METHOD lines removed and all other text kept verbatim. The identity list must
	 * be non-empty and name a single UID, and it must come out unchanged after the projection.
	 */
	public static String forCalDavResource(String input)
			throws Exception
	{
		List<DocumentComponent> keys = originalContainerComponents(input);
		if (keys.isEmpty() || keys.stream().map(DocumentComponent::uid).distinct().count() != 1)
			throw invalid();
		List<PhysicalComponent> physical = physicalComponents(input);
		List<Component> parsed = calendarComponents(input.startsWith("\uFEFF") ? input.substring(1) : input);
		// The raw scan and the parser must report the same component kinds in the same order;
		// otherwise the raw spans would not line up with the parsed components and text could be
		// cut in the wrong place.
		if (!physical.stream().map(PhysicalComponent::kind).toList()
				.equals(parsed.stream().map(component -> component.kind).toList()))
			throw invalid();
		StringBuilder output = new StringBuilder();
		int offset = 0;
		for (PhysicalComponent component : physical)
		{
			// METHOD lines are only removed from the text between components, so a METHOD line
			// nested inside a kept VEVENT is left alone; components of other kinds, such as VTODO,
			// are skipped entirely.
			output.append(withoutCalendarMethod(input.substring(offset, component.start)));
			if (component.kind.equals("VEVENT") || component.kind.equals("VTIMEZONE"))
				output.append(input, component.start, component.end);
			offset = component.end;
		}
		output.append(withoutCalendarMethod(input.substring(offset)));
		String projected = output.toString();
		if (!originalContainerComponents(projected).equals(keys))
			throw invalid();
		// A second parse of the projected text confirms that no other component kind survived, for
		// example through a span the raw scanner read differently.
		if (calendarComponents(projected.startsWith("\uFEFF") ? projected.substring(1) : projected).stream()
				.anyMatch(component -> !component.kind.equals("VEVENT") && !component.kind.equals("VTIMEZONE")))
			throw invalid();
		return projected;
	}

	/**
	 * Copies a whole family from a projected resource under a new UID: every VEVENT gets the
	 * escaped new UID, and the identities must come out as the old ones with only the UID swapped,
	 * in the same order.
	 */
	public static String copyOriginalFamily(String input, String newUid)
			throws Exception
	{
		String original = forCalDavResource(input);
		List<DocumentComponent> keys = originalDocumentComponents(original);
		// forCalDavResource already guarantees one shared UID, so the first key stands for all;
		// the new UID must be non-blank, at most 200 characters, different from the old one and
		// free of control characters, and exactly one master must exist.
		if (newUid == null || newUid.isBlank() || newUid.length() > 200 || newUid.equals(keys.get(0).uid())
				|| newUid.chars().anyMatch(c -> c < 0x20 || c == 0x7f)
				|| keys.stream().filter(key -> key.recurrenceId().isEmpty()).count() != 1)
			throw invalid();
		StringBuilder output = new StringBuilder();
		int offset = 0;
		for (PhysicalEvent event : physicalEvents(original))
		{
			output.append(original, offset, event.start);
			// With optional=false a VEVENT that lacks a top-level UID, or has two, fails instead
			// of gaining a second one.
			output.append(replaceComponentProperty(original.substring(event.start, event.end), "UID",
					originalExportText(newUid), false));
			offset = event.end;
		}
		output.append(original, offset, original.length());
		String copied = output.toString();
		List<DocumentComponent> expected = keys.stream()
				.map(key -> new DocumentComponent(newUid, key.recurrenceId(), key.valueType(), key.timeZone()))
				.toList();
		if (!originalDocumentComponents(copied).equals(expected))
			throw invalid();
		return copied;
	}

	// Drops METHOD property lines (including their folded continuation lines) and keeps everything else verbatim.
	private static String withoutCalendarMethod(String segment)
	{
		// Each pass consumes one logical line, meaning a physical line plus its folded
		// continuations, and copies its raw characters to the result unless its name is METHOD.
		StringBuilder result = new StringBuilder();
		int offset = 0;
		while (offset < segment.length())
		{
			int start = offset;
			StringBuilder logical = new StringBuilder();
			boolean continuation = false;
			do
			{
				int end = offset;
				while (end < segment.length() && segment.charAt(end) != '\r'
						&& segment.charAt(end) != '\n')
					end++;
				// On a continuation line the first character is the space or tab that marks
				// folding and is skipped, so "METHO" followed by a break and " D:X" is read as
				// "METHOD:X".
				logical.append(segment, (continuation ? 1 : 0) + offset, end);
				offset = end;
				if (offset < segment.length())
				{
					int nextOffset = offset + 1;
					// CRLF counts as one break, and a lone CR or LF also ends a line, so mixed
					// line endings are split the same way as in physicalComponents.
					if (segment.charAt(offset) == '\r' && nextOffset < segment.length()
							&& segment.charAt(nextOffset) == '\n')
						nextOffset++;
					offset = nextOffset;
				}
				continuation = offset < segment.length()
						&& (segment.charAt(offset) == ' ' || segment.charAt(offset) == '\t');
			}while (continuation);
			// The name is the text before the first ';' or ':', compared ignoring case, so
			// "method;x=1:..." is dropped but a "METHODX:..." line is kept.
			if (!logical.toString().split("[;:]", 2)[0].equalsIgnoreCase("METHOD"))
				result.append(segment, start, offset);
		}
		return result.toString();
	}

	/**
	 * Accepts a mail attachment as an import: the text may hold up to 33,554,432 UTF-8 bytes (32
	 * MiB), every invitation's METHOD must be blank or PUBLISH, and the events must share one UID.
	 * A set that includes a master is read whole; a lone override goes through readReceivedRequest
	 * so its recurrence id is normalized.
	 */
	public static List<FileEvent> readMailImport(String input)
			throws Exception
	{
		if (input.getBytes(StandardCharsets.UTF_8).length > 33_554_432)
			throw invalid();
		if (ICalendarInvitationParser.parseAll(input, true).stream()
				.anyMatch(item -> !item.getMethod().isBlank() && !item.getMethod().equalsIgnoreCase("PUBLISH")))
			throw invalid();
		List<DocumentComponent> keys = generatedExportComponents(input);
		if (keys.isEmpty() || keys.stream().map(DocumentComponent::uid).distinct().count() != 1)
			throw invalid();
		// Server scheduling data is removed before parsing, so the events returned reflect the
		// document without it.
		String document = CalDavMailFileImporter.withoutServerScheduling(input);
		if (keys.stream().anyMatch(key -> key.recurrenceId.isBlank()))
			return read(document);
		if (keys.size() != 1)
			throw invalid();
		return List.of(readReceivedRequest(document));
	}

	/**
	 * Merges a mail import into the stored calendar. With a master in the import, the whole stored
	 * family of expectedUid is replaced; otherwise exactly one override replaces the stored
	 * component of the same occurrence. A stored master for the UID must exist, and for a single
	 * override it must recur.
	 */
	public static String mergeMailImport(String current, String incoming, String expectedUid)
			throws Exception
	{
		List<DocumentComponent> oldKeys = originalDocumentComponents(current);
		List<FileEvent> oldEvents = read(current);
		List<DocumentComponent> newKeys = generatedExportComponents(incoming);
		List<FileEvent> newEvents = readMailImport(incoming);
		if (expectedUid == null || expectedUid.isBlank()
				|| newKeys.stream().anyMatch(key -> !key.uid.equals(expectedUid)))
			throw invalid();
		boolean wholeFamily = newKeys.stream().anyMatch(key -> key.recurrenceId.isBlank());
		FileEvent master = oldEvents.stream()
				.filter(event -> event.event.getUid().equals(expectedUid)
						&& event.event.getRecurrenceId().isBlank())
				.findFirst().orElseThrow(CalendarFileCodec::invalid);
		for (FileEvent item : newEvents)
		{
			// An organizer conflict is only raised when both sides name an organizer and the
			// addresses differ ignoring case; a blank organizer on either side passes.
			String oldOrganizer = master.event.getOrganizer();
			String nextOrganizer = item.event.getOrganizer();
			if (!oldOrganizer.isBlank() && !nextOrganizer.isBlank() && !oldOrganizer.equalsIgnoreCase(nextOrganizer))
				throw new IllegalArgumentException("The calendar file belongs to a different organizer.");
		}
		String occurrence = newEvents.get(0).event.getRecurrenceId();
		if (!wholeFamily && (newEvents.size() != 1 || occurrence.isBlank()
				|| master.event.getRecurrenceRule().isBlank() && master.recurrenceProperties.isBlank()))
			throw invalid();
		ArrayList<OriginalExportSelection> keep = new ArrayList<>();
		// oldKeys and oldEvents both list the stored VEVENTs in document order, so the same index
		// names the same component in each.
		for (int i = 0; i < oldKeys.size(); i++)
		{
			DocumentComponent key = oldKeys.get(i);
			// Recurrence ids from read and readMailImport are normalized to a date or a UTC
			// date-time, so an override stored with a TZID and an incoming one written in UTC
			// compare equal here.
			boolean replaced = key.uid.equals(expectedUid)
					&& (wholeFamily || oldEvents.get(i).event.getRecurrenceId().equals(occurrence));
			if (!replaced)
				keep.add(new OriginalExportSelection(key, "", null));
		}
		List<OriginalExportSelection> incomingSelections = newKeys.stream()
				.map(key -> new OriginalExportSelection(key, "", null)).toList();
		// Both parts share the document id "mail-import" and the current zone context, so
		// exportOriginalDocuments puts them into one group; the stored calendar, being the first
		// non-generated part, is the template whose own text is kept.
		RawExport result = exportOriginalDocuments(
				List.of(new OriginalExportPart("mail-import", current, keep, false),
						new OriginalExportPart("mail-import", CalDavMailFileImporter.withoutServerScheduling(incoming),
								incomingSelections, true)));
		List<FileEvent> after = read(result.icalendar);
		// Re-reading the merged calendar must give exactly the kept plus the incoming events,
		// which catches an event that was dropped or doubled while splicing.
		if (after.size() != keep.size() + incomingSelections.size())
			throw invalid();
		return result.icalendar;
	}

	/**
	 * Same as originalContainerComponents but a calendar with no VEVENT is refused, so callers can
	 * index the result.
	 */
	public static List<DocumentComponent> originalDocumentComponents(String input)
			throws Exception
	{
		List<DocumentComponent> result = originalContainerComponents(input);
		if (result.isEmpty())
			throw invalid();
		return result;
	}

	/**
	 * Variant that reads floating times in the given zone instead of the context zone; an empty
	 * result is refused.
	 */
	public static List<DocumentComponent> originalDocumentComponents(String input, String defaultTimeZone)
			throws Exception
	{
		List<DocumentComponent> result = originalContainerComponents(input, defaultTimeZone);
		if (result.isEmpty())
			throw invalid();
		return result;
	}

	/**
	 * Identities of an original calendar, validated as a whole so overrides must have a recurring
	 * master; a calendar without events yields an empty list.
	 */
	public static List<DocumentComponent> originalContainerComponents(String input)
			throws Exception
	{
		return containerComponents(input, false);
	}

	/**
	 * The zone string is resolved first, so a blank context fails before any parsing.
	 */
	public static List<DocumentComponent> originalContainerComponents(String input, String defaultTimeZone)
			throws Exception
	{
		return containerComponents(input, false, requireDefaultTimeZone(defaultTimeZone));
	}

	/**
	 * Identities of a generated export: each VEVENT is validated on its own, so an override may
	 * appear without its master, as in a single-occurrence invitation.
	 */
	public static List<DocumentComponent> generatedExportComponents(String input)
			throws Exception
	{
		return containerComponents(input, true);
	}

	private static List<DocumentComponent> containerComponents(String input, boolean generated)
			throws Exception
	{
		return containerComponents(input, generated, CalendarParsingContext.zone());
	}

	/**
	 * Validates the calendar and lists one identity per VEVENT in document order. Each VEVENT
	 * needs exactly one UID and at most one RECURRENCE-ID. A master gets empty recurrence id, type
	 * and zone; an override keeps its raw value, its upper-cased VALUE type and its TZID, so two
	 * spellings of one instant give different identities. Duplicate identities are refused.
	 */
	private static List<DocumentComponent> containerComponents(String input, boolean generated, ZoneId defaultTimeZone)
			throws Exception
	{
		List<Component> components = calendarComponents(input.startsWith("\uFEFF") ? input.substring(1) : input);
		// Also refuses two VTIMEZONE blocks with the same TZID, before any event is read.
		Map<String, String> offsets = fixedTimezoneOffsets(components);
		if (generated)
		{
			for (Component component : components)
				if (component.kind.equals("VEVENT"))
					readEvent(component.text, offsets, defaultTimeZone);
		} else if (components.stream().anyMatch(component -> component.kind.equals("VEVENT")))
			readCalendarObject(components, defaultTimeZone);
		ArrayList<DocumentComponent> result = new ArrayList<>();
		HashSet<DocumentComponent> unique = new HashSet<>();
		for (Component component : components)
		{
			if (!component.kind.equals("VEVENT"))
				continue;
			Map<String, List<String>> fields = eventFields(component.text);
			if (fields.getOrDefault("UID", Collections.emptyList()).size() != 1
					|| fields.getOrDefault("RECURRENCE-ID", Collections.emptyList()).size() > 1)
				throw invalid();
			String uid = ICalendarInvitationParser.unescape(propertyValue(topLevelProperty(component.text, "UID")));
			String recurrence = topLevelProperty(component.text, "RECURRENCE-ID");
			if (uid.isBlank())
				throw invalid();
			String value = propertyValue(recurrence);
			String type = "";
			String zone = "";
			if (recurrence != null)
			{
				// Only the part before the value separator is searched for parameters, so a VALUE
				// or TZID text inside the value is ignored.
				String left = recurrence.substring(0, ICalendarInvitationParser.valueSeparator(recurrence));
				String typeName = ICalendarInvitationParser.parameter(left, "VALUE");
				// A RECURRENCE-ID without VALUE counts as DATE-TIME.
				if (typeName.isBlank())
					typeName = "DATE-TIME";
				type = typeName.toUpperCase(Locale.ROOT);
				zone = ICalendarInvitationParser.parameter(left, "TZID");
				if (value.isBlank())
					throw invalid();
				if (type.equals("DATE"))
				{
					// A DATE id must be exactly eight digits with no TZID; a DATE-TIME id must be
					// eight digits, 'T' and six digits, with an optional 'Z' that may not be
					// combined with a TZID. Other VALUE types are refused.
					if (!value.matches("[0-9]{8}") || !zone.isBlank())
						throw invalid();
				} else if (type.equals("DATE-TIME"))
				{
					if (!value.matches("[0-9]{8}T[0-9]{6}Z?") || (value.endsWith("Z") && !zone.isBlank()))
						throw invalid();
				} else
					throw invalid();
			}
			DocumentComponent key = new DocumentComponent(uid, value, type, zone);
			if (!unique.add(key))
				throw invalid();
			result.add(key);
		}
		return List.copyOf(result);
	}

	/**
	 * Replaces the series master in place from an edited payload whose sequence must be exactly
	 * one above the stored one; for example stored 3 needs edited 4, and edited 5 throws a version
	 * exception reporting 4 against 3. Time zones are not rewritten here because timeZoneVisible
	 * is false.
	 */
	static String editMaster(String input, CalendarEventPayload edited)
			throws Exception
	{
		List<CalendarInvitation> invitations = ICalendarInvitationParser.parseAll(input, true);
		List<CalendarInvitation> matches = invitations.stream()
				.filter(item -> item.getUid().equals(edited.getUid()) && item.getRecurrenceId().isBlank()).toList();
		if (matches.size() != 1)
			throw new IllegalArgumentException("Der ursprüngliche Serienstamm ist nicht eindeutig vorhanden.");
		CalendarEventInfo old = new CalendarEventInfo(matches.get(0));
		if (old.getSequence() + 1L != edited.getSequence())
			throw new CalendarEventVersionChangedException(edited.getUid(), edited.getSequence() - 1L, old.getSequence());
		// Components are taken from the unfolded input, so the master text found below is a
		// substring of the unfolded document and can be swapped by plain text replacement.
		List<Component> components = calendarComponents(input);
		String zones = components.stream().filter(component -> component.kind.equals("VTIMEZONE"))
				.map(component -> component.text).collect(Collectors.joining());
		String master = components.stream()
				.filter(component -> component.kind.equals("VEVENT")
						&& edited.getUid().equals(ICalendarInvitationParser
								.unescape(propertyValue(topLevelProperty(component.text, "UID"))))
						&& topLevelProperty(component.text, "RECURRENCE-ID") == null)
				.map(component -> component.text).findFirst().orElseThrow(CalendarFileCodec::invalid);
		String updated = editComponentFields(zones, master, old, edited, false).text;
		// The swap happens in the unfolded document and the whole result is folded again, so
		// folding of untouched lines may differ from the input.
		return fold(new StringBuilder(ICalendarInvitationParser.unfold(input).replace(master, updated)));
	}

	/**
	 * Edits one occurrence of a series. The payload may not carry an RRULE. A stored override for
	 * the occurrence is used when present; otherwise one is first materialized from the master and
	 * then edited. The edited override is also returned parsed on its own, with every VTIMEZONE of
	 * the result.
	 */
	static SelectedOccurrenceEdit editSelectedOccurrence(String input, CalendarEventPayload edited, String recurrenceId)
			throws Exception
	{
		if (recurrenceId == null || recurrenceId.isBlank() || !edited.getRecurrenceRule().isBlank())
			throw invalid();
		List<DocumentComponent> identities = originalDocumentComponents(input);
		// Matching goes through selectedOccurrenceIdentities, so an override stored with a TZID is
		// found even when the request names the same instant in another zone.
		List<DocumentComponent> matches = selectedOccurrenceIdentities(identities, edited.getUid(), recurrenceId,
				edited.getTimeZoneId());
		String source = input;
		if (matches.isEmpty())
		{
			// No stored override yet: materialize the occurrence from the series master first.
			List<DocumentComponent> masters = identities.stream()
					.filter(key -> key.uid().equals(edited.getUid()) && key.recurrenceId().isEmpty()).toList();
			if (masters.size() != 1)
				throw invalid();
			source = materializeOriginalOccurrence(input, masters.get(0), recurrenceId, edited.getTimeZoneId());
			// The new override is searched for again, because materializeOriginalOccurrence writes
			// its RECURRENCE-ID in the master's DTSTART style, which may differ from the requested
			// text.
			matches = selectedOccurrenceIdentities(originalDocumentComponents(source), edited.getUid(), recurrenceId,
					edited.getTimeZoneId());
		}
		if (matches.size() != 1)
			throw invalid();
		DocumentComponent identity = matches.get(0);
		String result = editOriginalComponent(source, identity, edited);
		// editOriginalComponent checks that the identity list is unchanged, so the identity is
		// still present and its index picks the matching VEVENT in the result.
		int index = originalDocumentComponents(result).indexOf(identity);
		List<Component> components = calendarComponents(result);
		String zones = components.stream().filter(component -> component.kind.equals("VTIMEZONE"))
				.map(component -> component.text).collect(Collectors.joining());
		String target = components.stream().filter(component -> component.kind.equals("VEVENT")).toList().get(index).text;
		List<CalendarInvitation> invitations = ICalendarInvitationParser.parseAll(
				HEADER + zones + target + "END:VCALENDAR\r\n", true);
		if (invitations.size() != 1)
			throw invalid();
		return new SelectedOccurrenceEdit(result, invitations.get(0));
	}

	/**
	 * Returns the overrides of uid whose raw recurrence id equals the request exactly; only when
	 * none match does it compare instants through sameRecurrence with each override's TZID and the
	 * requested zone. The list may hold several, and callers demand exactly one.
	 */
	private static List<DocumentComponent> selectedOccurrenceIdentities(List<DocumentComponent> identities,
			String uid, String recurrenceId, String zone)
	{
		List<DocumentComponent> candidates = identities.stream()
				.filter(key -> key.uid().equals(uid) && !key.recurrenceId().isEmpty()).toList();
		List<DocumentComponent> exact = candidates.stream().filter(key -> key.recurrenceId().equals(recurrenceId))
				.toList();
		if (!exact.isEmpty())
			return exact;
		return candidates.stream()
				.filter(key -> CalendarMailDavService.sameRecurrence(key.recurrenceId(), key.timeZone(), recurrenceId,
						zone))
				.toList();
	}

	/**
	 * Public edit entry with the strict sequence rule, no move tolerance and no native date
	 * overlay.
	 */
	public static String editOriginalComponent(String input, DocumentComponent identity,
			CalendarEventPayload edited)
			throws Exception
	{
		return editOriginalComponent(input, identity, edited, false);
	}

	private static String editOriginalComponent(String input, DocumentComponent identity,
			CalendarEventPayload edited, boolean localMove)
			throws Exception
	{
		return editOriginalComponent(input, identity, edited, localMove, null);
	}

	/**
	 * Edits a master and then rebuilds its RDATE and EXDATE lines from a native master calendar;
	 * the child start set is copied so later changes by the caller do not affect the edit.
	 */
	public static String retargetOriginalMasterDates(String input, DocumentComponent identity,
			CalendarEventPayload edited, String nativeMaster, Set<Long> actualChildren)
			throws Exception
	{
		if (!identity.recurrenceId().isEmpty())
			throw invalid();
		return editOriginalComponent(input, identity, edited, false,
				new NativeDateOverlay(nativeMaster, Set.copyOf(actualChildren)));
	}

	private static String editOriginalComponent(String input, DocumentComponent identity,
			CalendarEventPayload edited, boolean localMove, NativeDateOverlay nativeDates)
			throws Exception
	{
		return editOriginalComponent(input, identity, edited, localMove, nativeDates, null);
	}

	/**
	 * Variant for a shared calendar: the stored sequence must equal expectedSequence and the
	 * replacement may not be lower, instead of being exactly one above.
	 */
	public static String editOriginalTeamComponent(String input, DocumentComponent identity,
			CalendarEventPayload edited, int expectedSequence)
			throws Exception
	{
		return editOriginalComponent(input, identity, edited, false, null, Integer.valueOf(expectedSequence));
	}

    /**
     * Central edit path: it selects the VEVENT by identity index, checks versions, rewrites only
     * the changed properties in the original text, folds and splices that text, adds zones the new
     * text refers to, and fails unless every identity is unchanged.
     */
    private static String editOriginalComponent(String input, DocumentComponent identity,
        CalendarEventPayload replacement, boolean repeatingMove, NativeDateOverlay nativeDates,
        Integer acceptedDerivedSequence) throws Exception {
        String normalized = input;
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int selected = identities.indexOf(identity);
        if (selected < 0 || !identity.uid().equals(replacement.getUid())) {
            throw invalid();
        }
        if (input.startsWith("\uFEFF")) {
            normalized = input.substring(1);
        }
        List<Component> document = calendarComponents(normalized);
        List<Component> events = document.stream().filter(component -> component.kind.equals("VEVENT")).toList();
        // readCalendarObject lists events in the same VEVENT order as the identities, so the index
        // selects the same component.
        CalendarEventInfo existing = readCalendarObject(document).get(selected).event;
        // With a derived sequence the stored value must equal it and the replacement must not go
        // below it; otherwise the replacement must be stored plus one, and a repeating move also
        // accepts the stored value. For stored 2: a normal edit needs 3, a move accepts 2 or 3.
        if (acceptedDerivedSequence != null
            ? existing.getSequence() != acceptedDerivedSequence
                || replacement.getSequence() < acceptedDerivedSequence
            : existing.getSequence() + 1L != replacement.getSequence()
                && (!repeatingMove || existing.getSequence() != replacement.getSequence())) {
            throw new CalendarEventVersionChangedException(replacement.getUid(), replacement.getSequence() - 1L,
                existing.getSequence());
        }
        String knownTimezones = document.stream().filter(component -> component.kind.equals("VTIMEZONE"))
            .map(Component::text).collect(Collectors.joining());
        // timeZoneVisible=true lets DTSTART and DTEND be rewritten in the stored TZID style or
        // with a newly generated zone.
        ComponentEdit edit = editComponentFields(knownTimezones, events.get(selected).text, existing, replacement,
            true);
        if (nativeDates != null) {
            edit = nativeDateOverlay(events.get(selected).text, existing, replacement, knownTimezones, edit,
                nativeDates);
        }
        // Only the replacement is folded, so lines outside the edited VEVENT keep their original
        // folding.
        String replacementText = fold(new StringBuilder(edit.text));
        // Physical spans are measured on the raw input, including a leading BOM.
        PhysicalEvent physical = physicalEvents(input).get(selected);
        String edited = input.substring(0, physical.start) + replacementText + input.substring(physical.end);
        // Generated zone definitions are added only when the new text refers to their TZID and the
        // calendar lacks them.
        edited = addRequiredTimezones(edited, replacementText, edit.zones);
        if (!originalDocumentComponents(edited).equals(identities)) {
            throw invalid();
        }
        return edited;
    }

    /**
     * Replaces the RDATE and EXDATE lines of an edited master with those of a native master that
     * must match the payload in all-day flag, start, end and RRULE. Zones from both sides are
     * merged by TZID, and when the two end zones disagree after projection, the native DTEND
     * replaces the edited end.
     */
    private static ComponentEdit nativeDateOverlay(String original, CalendarEventInfo existing,
        CalendarEventPayload replacement, String originalZones, ComponentEdit snapshot, NativeDateOverlay payload)
        throws Exception {
        List<Component> nativeParts = calendarComponents(payload.master);
        List<FileEvent> nativeEvents = readCalendarObject(nativeParts);
        if (nativeEvents.size() != 1 || !nativeEvents.get(0).event.getUid().equals(replacement.getUid())
            || !nativeEvents.get(0).event.getRecurrenceId().isEmpty()) {
            throw invalid();
        }
        // The trailing underscore only avoids the keyword; this is the single master read from the
        // native calendar.
        CalendarEventInfo native_ = nativeEvents.get(0).event;
        if (native_.isAllDay() != replacement.isAllDay()
            || native_.getStartEpochMillis() != replacement.getStartEpochMillis()
            || native_.getEndEpochMillis() != replacement.getEndEpochMillis()
            || !native_.getRecurrenceRule().equals(replacement.getRecurrenceRule())) {
            throw invalid();
        }
        ZoneId original_zone = CalendarTimeZones.resolve(existing.getTimeZoneId());
        ZoneId native_zone = CalendarTimeZones.resolve(native_.getTimeZoneId());
        String nativeOriginalSet = masterExpansionSource(nativeParts, 0);
        // All-day dates are keyed by CalendarDates.dayInUtc rather than by raw start, so the same
        // day compares equal however it was written.
        Map<Long, Long> nativeExclusions = nativeDateKeys(nativeOriginalSet, "EXDATE", native_.isAllDay(),
            native_zone);
        String editedText = withoutEventProperties(snapshot.text, Set.of("RDATE", "EXDATE"));
        // RDATE lines are built from the native RDATE dates and EXDATE lines from the native
        // exclusions; in both calls the exclusion keys mark starts whose timed PERIOD values may
        // be kept as written.
        String dateProperties = nativeDateProperties("RDATE", original, originalZones, existing, original_zone,
            native_, native_zone, nativeDateKeys(nativeOriginalSet, "RDATE", native_.isAllDay(), native_zone),
            nativeExclusions.keySet(), payload.children)
            + nativeDateProperties("EXDATE", original, originalZones, existing, original_zone, native_, native_zone,
                nativeExclusions, nativeExclusions.keySet(), payload.children);
        editedText = appendEventProperties(editedText, dateProperties);
        // The snapshot's generated zones win; native VTIMEZONE blocks are added only for ids not
        // already present.
        LinkedHashMap<String, String> combinedZones = new LinkedHashMap<>(snapshot.zones);
        for (Component timezone : nativeParts) {
            if (timezone.kind.equals("VTIMEZONE")) {
                combinedZones.putIfAbsent(timezoneId(timezone.text), timezone.text);
            }
        }
        String allZones = originalZones;
        HashSet<String> represented = new HashSet<>();
        // The original zone text is wrapped in a calendar and parsed again only to learn which
        // TZIDs it already defines, so added definitions never repeat one.
        for (Component timezone : calendarComponents("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
            + originalZones + "END:VCALENDAR\r\n")) {
            if (timezone.kind.equals("VTIMEZONE")) {
                represented.add(timezoneId(timezone.text));
            }
        }
        for (Map.Entry<String, String> timezone : combinedZones.entrySet()) {
            if (represented.add(timezone.getKey())) {
                allZones += timezone.getValue();
            }
        }
        // Both masters are projected in the context zone and the entry without originalStart, the
        // master row rather than an expanded instance, is taken from each.
        AndroidCalendarProjection.Event edited = AndroidCalendarProjection.project(
            "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n" + allZones + editedText
                + "END:VCALENDAR\r\n", CalendarParsingContext.zone().getId(), Set.of()).events().stream()
                    .filter(candidate -> candidate.originalStart() == null).findFirst().orElseThrow(
                        CalendarFileCodec::invalid);
        AndroidCalendarProjection.Event nativeProjection = AndroidCalendarProjection.project(payload.master,
            CalendarParsingContext.zone().getId(), Set.of()).events().stream()
                .filter(candidate -> candidate.originalStart() == null).findFirst()
                .orElseThrow(CalendarFileCodec::invalid);
        // Take over the native DTEND when the projected end zones disagree.
        if (!AndroidCalendarOriginalComposer.sameNativeZone(
            (String) edited.values().get("eventEndTimezone"),
            (String) nativeProjection.values().get("eventEndTimezone"))) {
            // The native DTEND is required here; its TZID and VALUE replace those of the edited
            // end, while other parameters of the old DTEND or DURATION are kept and the property
            // name comes from the native line.
            String nativeEnd = topLevelProperty(nativeParts.stream()
                .filter(part -> part.kind.equals("VEVENT")).findFirst().orElseThrow(CalendarFileCodec::invalid)
                .text, "DTEND");
            if (nativeEnd == null) {
                throw invalid();
            }
            String oldEnd = topLevelProperty(editedText, "DTEND");
            if (oldEnd == null) {
                oldEnd = topLevelProperty(editedText, "DURATION");
            }
            editedText = withoutEventProperties(editedText, Set.of("DTEND", "DURATION"));
            editedText = appendEventProperties(editedText,
                mergePropertyParameters(oldEnd, nativeEnd, Set.of("TZID", "VALUE")) + "\r\n");
        }
        return new ComponentEdit(editedText, combinedZones);
    }

    /**
     * Maps each start of the property's values to its end as returned by recurrenceDates,
     * re-keying all-day starts to their day key; the LinkedHashMap keeps the reader's order.
     */
    private static Map<Long, Long> nativeDateKeys(String calendar, String property, boolean allDay, ZoneId zone) {
        LinkedHashMap<Long, Long> keys = new LinkedHashMap<>();
        CalDavEventReader.recurrenceDates(calendar, property, zone, true).forEach((start, end) -> keys.put(allDay
            ? CalendarDates.dayInUtc(start, zone.getId()) : start, end));
        return keys;
    }

    /**
     * Rebuilds one date property family so it lists exactly the desired dates. An old token whose
     * date survives keeps its header and text when nothing about it changed; other dates are
     * written in UTC or as DATE values. Tokens that share a header end up on one line, and
     * duplicates are merged by DatePropertyGroups.
     */
    private static String nativeDateProperties(String name, String original, String allZones, CalendarEventInfo oldExact,
        ZoneId oldZone, CalendarEventInfo effective, ZoneId effectiveZone, Map<Long, Long> desiredDates,
        Set<Long> matchedDates, Set<Long> nativeChildStarts) {
        List<PhysicalProperty> original_ = physicalProperties(original).stream()
            .filter(property -> property.depth == 1 && property.name.equalsIgnoreCase(name)).toList();
        DatePropertyGroups groups = new DatePropertyGroups();
        HashSet<Long> matched = new HashSet<>();
        HashMap<LocalDate, List<Long>> effectiveByLocalDate = new HashMap<>();
        // When the all-day flag changes, start keys no longer match, so desired dates are indexed
        // by local day (UTC for all-day, the event zone otherwise) to pair old tokens with new
        // dates on the same day.
        if (oldExact.isAllDay() != effective.isAllDay()) {
            for (long effectiveDate : desiredDates.keySet()) {
                effectiveByLocalDate.computeIfAbsent(Instant.ofEpochMilli(effectiveDate).atZone(
                    effective.isAllDay() ? ZoneOffset.UTC : effectiveZone).toLocalDate(),
                    ignored -> new ArrayList<>()).add(effectiveDate);
            }
        }
        for (PhysicalProperty property : original_) {
            for (String token : property.value.split(",", -1)) {
                // Each token is parsed on its own inside a minimal calendar with all known zones,
                // so its TZID and VALUE come from its own header; anything but exactly one date is
                // refused.
                Map<Long, Long> old = CalDavEventReader.recurrenceDates("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
                    + "PRODID:-//MOrga//Calendar//DE\r\n" + allZones + "BEGIN:VEVENT\r\n" + property.header + ":"
                    + token + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", name, oldZone, true);
                if (old.size() != 1) {
                    throw invalid();
                }
                Map.Entry<Long, Long> occurrence = old.entrySet().iterator().next();
                long oldKey = oldExact.isAllDay()
                    ? CalendarDates.dayInUtc(occurrence.getKey(), oldZone.getId()) : occurrence.getKey();
                List<Long> targetKeys = new ArrayList<>();
                // An old token maps to the same key when that date is still wanted; otherwise,
                // only after an all-day switch, to all desired dates on the same local day; with
                // no target it is dropped.
                if (desiredDates.containsKey(oldKey)) {
                    targetKeys.add(oldKey);
                } else if (oldExact.isAllDay() != effective.isAllDay()) {
                    LocalDate oldDay = Instant.ofEpochMilli(occurrence.getKey()).atZone(oldZone).toLocalDate();
                    targetKeys.addAll(effectiveByLocalDate.getOrDefault(oldDay, Collections.emptyList()));
                }
                for (long entryKey : targetKeys) {
                    // Timed PERIOD values are kept when a native child or exclusion still claims the start.
                    boolean preserveNativeProjection = token.contains("/") && !effective.isAllDay()
                        && oldKey == entryKey && (nativeChildStarts.contains(entryKey)
                        || matchedDates.contains(entryKey));
                    // Text is kept as written only when the all-day flag and key are unchanged,
                    // the token is not a PERIOD or is preserved, and its meaning does not depend
                    // on the event zone: all-day, UTC, with a TZID, or the old and new zones are
                    // equal.
                    boolean unchanged = oldExact.isAllDay() == effective.isAllDay()
                        && oldKey == entryKey && (!token.contains("/") || preserveNativeProjection)
                        && (effective.isAllDay() || token.split("/", 2)[0].endsWith("Z")
                        || !ICalendarInvitationParser.parameter(property.header, "TZID").isBlank()
                        || oldZone.equals(effectiveZone));
                    String emittedHeader;
                    String emittedValue;
                    if (unchanged) {
                        emittedHeader = property.header;
                        emittedValue = token;
                    } else {
                        // A preserved PERIOD is written as start "/" end in UTC, using the end
                        // from the old occurrence; other values become DATE or UTC DATE-TIME.
                        String valueType = preserveNativeProjection ? "PERIOD"
                            : effective.isAllDay() ? "DATE" : "DATE-TIME";
                        TemporalAccessor start = effective.isAllDay()
                            ? Instant.ofEpochMilli(entryKey).atZone(ZoneOffset.UTC).toLocalDate()
                            : Instant.ofEpochMilli(entryKey);
                        DateTimeFormatter format = effective.isAllDay()
                            ? DateTimeFormatter.BASIC_ISO_DATE : UTC;
                        emittedValue = format.format(start);
                        if (preserveNativeProjection) {
                            emittedValue += "/" + UTC.format(Instant.ofEpochMilli(
                                Objects.requireNonNull(occurrence.getValue())));
                        }
                        // The old header's parameters other than VALUE and TZID survive, while
                        // VALUE is taken from the new line and TZID is dropped because the value
                        // is now UTC.
                        String edited = mergePropertyParameters(property.header + ":" + property.value,
                            name + ";VALUE=" + valueType + ":" + emittedValue, Set.of("VALUE", "TZID"));
                        emittedHeader = edited.substring(0, ICalendarInvitationParser.valueSeparator(edited));
                    }
                    groups.add(emittedHeader, emittedValue);
                    matched.add(entryKey);
                }
            }
        }
        for (long date : desiredDates.keySet()) {
            if (matched.contains(date)) {
                continue;
            }
            TemporalAccessor start = effective.isAllDay()
                ? Instant.ofEpochMilli(date).atZone(ZoneOffset.UTC).toLocalDate()
                : Instant.ofEpochMilli(date);
            DateTimeFormatter format = effective.isAllDay()
                ? DateTimeFormatter.BASIC_ISO_DATE : UTC;
            String value = format.format(start);
            // New dates reuse the parameters of the original line only when there was exactly one;
            // with none or several, the plain "NAME;VALUE=...:" header is used.
            String edited = mergePropertyParameters(
                original_.size() == 1 ? original_.get(0).header + ":" + original_.get(0).value : null,
                name + ";VALUE=" + (effective.isAllDay() ? "DATE" : "DATE-TIME") + ":" + value, Set.of("VALUE", "TZID"));
            String header = edited.substring(0, ICalendarInvitationParser.valueSeparator(edited));
            groups.add(header, value);
        }
        StringBuilder rendered = new StringBuilder();
        // Each header becomes one line of comma-joined values, for example two values under one
        // header give "RDATE;VALUE=DATE-TIME:A,B".
        groups.values.forEach((header, values) -> rendered.append(header).append(':').append(String.join(",", values))
            .append("\r\n"));
        return rendered.toString();
    }

    /** Edits, removes and adds display reminders of one VEVENT while retaining its raw fields. */
    public static String editOriginalDisplayReminders(String input, DocumentComponent identity,
        List<OriginalReminderChange> changes, ZoneId zone) throws Exception {
        // Changes are checked against the reminders of the projected event: for an override the
        // identity must match, and for a master the entry without originalStart is taken so
        // expanded instances are skipped.
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int selected = identities.indexOf(identity);
        if (selected < 0) {
            throw invalid();
        }
        AndroidCalendarProjection.Resource projected = AndroidCalendarProjection.project(input, zone.getId(),
            Set.of());
        AndroidCalendarProjection.Event oldEvent = projected.events().stream()
            .filter(candidate -> candidate.original().equals(identity) && (!identity.recurrenceId().isEmpty()
                || candidate.originalStart() == null))
            .findFirst().orElseThrow(CalendarFileCodec::invalid);
        LinkedHashMap<Integer, Integer> replacements = new LinkedHashMap<>();
        ArrayList<Integer> insertions = new ArrayList<>();
        List<Integer> oldMinutes = oldEvent.reminders().stream()
            .map(reminder -> reminder.minutes()).toList();
        // A change with no previous minutes adds a reminder; otherwise the previous value must
        // exist and may be named only once, and a null new value deletes it.
        for (OriginalReminderChange change : changes) {
            if (change.previousMinutes() == null) {
                insertions.add(change.minutes());
            } else if (!oldMinutes.contains(change.previousMinutes())
                || replacements.containsKey(change.previousMinutes())) {
                throw invalid();
            } else {
                replacements.put(change.previousMinutes(), change.minutes());
            }
        }
        // Example: old [10, 30] with changes 10→15, 30→null and a new 60 expects [15, 60]; a
        // result with the same minutes twice is refused.
        ArrayList<Integer> expectedMinutes = new ArrayList<>();
        for (Integer value : oldMinutes) {
            Integer selectedValue = replacements.containsKey(value) ? replacements.get(value) : value;
            if (selectedValue != null) {
                expectedMinutes.add(selectedValue);
            }
        }
        expectedMinutes.addAll(insertions);
        if (new HashSet<>(expectedMinutes).size() != expectedMinutes.size()) {
            throw invalid();
        }
        // An empty change list returns the input unchanged, but only after the identity and
        // projection checks above have passed.
        if (changes.isEmpty()) {
            return input;
        }
        PhysicalEvent physical = physicalEvents(input).get(selected);
        String component = input.substring(physical.start, physical.end);
        List<PhysicalComponent> oldSpans = physicalComponents(component).stream()
            .filter(candidate -> candidate.kind.equals("VALARM")).toList();
        // VALARM spans are paired with projected reminders by position, so the counts must agree
        // before any span is edited.
        if (oldSpans.size() != oldMinutes.size()) {
            throw invalid();
        }
        StringBuilder edited = new StringBuilder(component);
        // Walk backwards so earlier alarm offsets stay valid.
        for (int index = oldSpans.size() - 1; index >= 0; index--) {
            Integer old = oldMinutes.get(index);
            if (!replacements.containsKey(old) || Objects.equals(old, replacements.get(old))) {
                continue;
            }
            PhysicalComponent span = oldSpans.get(index);
            // Deleting a reminder removes its whole VALARM block; changing one rewrites only its
            // TRIGGER.
            String replacement = replacements.get(old) == null ? ""
                : replaceAlarmTrigger(component.substring(span.start, span.end), replacements.get(old));
            edited.replace(span.start, span.end, replacement);
        }
        // New alarms use the line break style of the event text so the component stays consistent.
        String newline = component.contains("\r\n") ? "\r\n" : component.contains("\n") ? "\n" : "\r";
        int endAlarm = edited.toString().toUpperCase(Locale.ROOT).lastIndexOf("END:VEVENT");
        for (Integer minutes : insertions) {
            String alarm = "BEGIN:VALARM" + newline
                + "ACTION:DISPLAY" + newline + "DESCRIPTION:Reminder" + newline
                + "TRIGGER:-PT" + minutes + "M" + newline + "END:VALARM" + newline;
            // Alarms go before the last END:VEVENT, and the insertion point moves past each one so
            // several additions keep their given order.
            edited.insert(endAlarm, alarm);
            endAlarm += alarm.length();
        }
        String updated = input.substring(0, physical.start) + edited + input.substring(physical.end);
        // The result must keep every identity, and its projected reminders must equal the expected
        // minutes as a set.
        if (!originalDocumentComponents(updated).equals(identities)
            || !new HashSet<>(AndroidCalendarProjection.project(updated, zone.getId(), Set.of()).events().stream()
                .filter(candidate -> candidate.original().equals(identity)
                    && (!identity.recurrenceId().isEmpty() || candidate.originalStart() == null)).findFirst()
                .orElseThrow(CalendarFileCodec::invalid).reminders().stream()
                .map(reminder -> reminder.minutes()).toList()).equals(new HashSet<>(expectedMinutes))) {
            throw invalid();
        }
        return updated;
    }

    /**
     * Replaces the single top-level TRIGGER of one VALARM span, keeping its parameters; for
     * example 15 gives "-PT15M". The trigger must already exist.
     */
    private static String replaceAlarmTrigger(String alarm, int minutes) {
        return replaceComponentProperty(alarm, "TRIGGER", "-PT" + minutes + "M", false);
    }

    /**
     * Sets STATUS to CONFIRMED, TENTATIVE or CANCELLED. Cancelling goes through
     * cancelOriginalComponent with the current sequence and the edit time; repeating the same
     * status or confirming an event without STATUS returns the input unchanged, and other changes
     * rewrite STATUS and remove the cancellation marker.
     */
    public static String editOriginalEventStatus(String input, DocumentComponent identity, String status)
        throws Exception {
        if (!Set.of("CONFIRMED", "TENTATIVE", "CANCELLED").contains(status)) {
            throw invalid();
        }
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int selected = identities.indexOf(identity);
        if (selected < 0) {
            throw invalid();
        }
        List<PhysicalEvent> physical = physicalEvents(input);
        PhysicalEvent span = physical.get(selected);
        String component = input.substring(span.start, span.end);
        String oldStatus = propertyValue(
            topLevelProperty(ICalendarInvitationParser.unfold(component), "STATUS"));
        // A missing STATUS is treated as CONFIRMED, so confirming such an event writes nothing.
        if (status.equals("CANCELLED") || status.equalsIgnoreCase(oldStatus)
            || (oldStatus.isEmpty() && status.equals("CONFIRMED"))) {
            if (status.equals("CANCELLED")) {
                int sequence = readCalendarObject(calendarComponents(input.startsWith("\uFEFF")
                    ? input.substring(1) : input)).get(selected).event.getSequence();
                String marker = propertyValue(topLevelProperty(ICalendarInvitationParser.unfold(component),
                    "X-MORGA-CANCEL"));
                // Already cancelled at this sequence.
                if (oldStatus.equalsIgnoreCase("CANCELLED")
                    && marker.startsWith(sequence + "/")) {
                    return input;
                }
                return cancelOriginalComponent(input, identity, sequence,
                    new Cancellation(sequence, UTC.format(originalEditNow()), ""));
            }
            return input;
        }
        String replaced = replaceComponentProperty(component, "STATUS", status, true);
        // A null value with optional=true removes the marker line when present and is a no-op when
        // absent.
        replaced = replaceComponentProperty(replaced, "X-MORGA-CANCEL",
            null, true);
        String updated = input.substring(0, span.start) + replaced + input.substring(span.end);
        if (!originalDocumentComponents(updated).equals(identities)) {
            throw invalid();
        }
        return updated;
    }

    /**
     * Scans raw component text into logical properties with raw offsets. Each entry holds the
     * name, the header before the value separator, the value with trailing spaces removed, the
     * depth at which the line sits, its span including continuation lines and the break, and the
     * first line's break text.
     */
    private static List<PhysicalProperty> physicalProperties(String component) {
        ArrayList<PhysicalProperty> properties = new ArrayList<>();
        int depth = 0;
        int offset = 0;
        while (offset < component.length()) {
            int nameStart = offset;
            while (offset < component.length() && component.charAt(offset) != '\r'
                    && component.charAt(offset) != '\n') {
                offset++;
            }
            int nameEnd = offset;
            if (offset < component.length()) {
                offset++;
                if (component.charAt(offset - 1) == '\r' && offset < component.length()
                        && component.charAt(offset) == '\n') {
                    offset++;
                }
            }
            // The break of the first physical line, or empty when the text ends without one;
            // callers reuse it so rewritten lines keep the file's line ending.
            String newline = component.substring(nameEnd, offset);
            int valueEnd = offset;
            // Continuation lines start with a space or tab.
            while (offset < component.length()
                    && (component.charAt(offset) == ' ' || component.charAt(offset) == '\t')) {
                while (offset < component.length() && component.charAt(offset) != '\r'
                        && component.charAt(offset) != '\n') {
                    offset++;
                }
                if (offset < component.length()) {
                    offset++;
                    if (component.charAt(offset - 1) == '\r' && offset < component.length()
                            && component.charAt(offset) == '\n') {
                        offset++;
                    }
                }
                valueEnd = offset;
            }
            String logical = ICalendarInvitationParser.unfold(component.substring(nameStart, valueEnd));
            int separator = ICalendarInvitationParser.valueSeparator(logical);
            // A line without a separator, such as a blank line, gets an empty name and header.
            String name = separator > 0 ? logical.substring(0, separator).split(";", 2)[0] : "";
            String header = separator > 0 ? logical.substring(0, separator) : "";
            String value = separator > 0 ? logical.substring(separator + 1).stripTrailing() : "";
            properties.add(new PhysicalProperty(name, header, value, depth, nameStart, valueEnd, newline));
            // END is recorded before depth drops and BEGIN before it rises, so BEGIN:VEVENT sits
            // at depth 0 and END:VEVENT at depth 1 along with the event's own properties, while
            // lines of a VALARM sit at depth 2.
            if (name.equalsIgnoreCase("END")) {
                depth--;
            }
            if (name.equalsIgnoreCase("BEGIN")) {
                depth++;
            }
        }
        return properties;
    }

    /** Groups date values by property header and rejects input whose grouped text grows too large. */
    private static final class DatePropertyGroups {
        final Map<String, Set<String>> values = new LinkedHashMap<>();
        long characters;
        void add(String name, String date) {
            // Each new header costs its length plus three and each new distinct value its length
            // plus one, a running estimate of rendered size; for example a 16-character UTC value
            // adds 17, and duplicates add nothing.
            Set<String> found = values.computeIfAbsent(name, ignored -> { characters += name.length() + 3L; return new LinkedHashSet<>(); });
            if (found.add(date)) characters += date.length() + 1L;
            // Passing MAX_EXPANDED_DATE_WORK stops a huge date list before the whole text is
            // rendered.
            if (characters > MAX_EXPANDED_DATE_WORK) throw invalid();
        }
    }

    /**
     * Replaces, inserts or removes one top-level property of a component. An existing property
     * keeps its header and line break and only its value changes; a null value removes it. A
     * missing one is added before END:VEVENT only when optional is true. Inserted text is not
     * folded here.
     */
    private static String replaceComponentProperty(String component, String name, String value, boolean optional) {
        var properties = physicalProperties(component);
        var matching = properties.stream().filter(p -> p.depth == 1 && p.name.equalsIgnoreCase(name)).toList();
        if (matching.size() > 1) throw invalid();
        if (!matching.isEmpty()) {
            var old = matching.get(0);
            return component.substring(0, old.start)
                    + (value == null ? "" : old.header + ":" + value + old.ending)
                    + component.substring(old.end);
        }
        // The first END at depth 1 is END:VEVENT, because nested END lines are recorded at depth
        // 2.
        int insertion = properties.stream().filter(p -> p.depth == 1 && p.name.equalsIgnoreCase("END"))
                .mapToInt(p -> p.start).findFirst().orElse(-1);
        String ending = component.contains("\r\n") ? "\r\n" : component.contains("\n") ? "\n" : "\r";
        // A missing property is only inserted when the caller allows it
        if (!optional || insertion < 0) throw invalid();
        return value == null ? component : component.substring(0, insertion) + name + ":" + value + ending
                + component.substring(insertion);
    }

    /**
     * Reads a single-event invitation: METHOD must be blank or REQUEST and RECURRENCE-ID may not
     * carry RANGE. For an override the recurrence id is normalized: a date stays a date in the
     * resolved zone, and a timed id becomes UTC, so local 09:00 in a +01:00 zone is written ending
     * in T080000Z.
     */
    public static FileEvent readReceivedRequest(final String ics) throws Exception {
        if (generatedExportComponents(ics).size() != 1) throw invalid();
        var invitation = ICalendarInvitationParser.parse(ics);
        if (!invitation.getMethod().isBlank() && !invitation.getMethod().equalsIgnoreCase("REQUEST")) throw invalid();
        var components = calendarComponents(ics.startsWith("\uFEFF") ? ics.substring(1) : ics);
        var vevent = components.stream().filter(c -> c.kind.equals("VEVENT")).findFirst().orElseThrow(CalendarFileCodec::invalid);
        var rawRecurrenceId = topLevelProperty(vevent.text, "RECURRENCE-ID");
        if (rawRecurrenceId != null && !ICalendarInvitationParser.parameter(
                rawRecurrenceId.substring(0, ICalendarInvitationParser.valueSeparator(rawRecurrenceId)), "RANGE").isBlank())
            throw invalid();
        var parsed = readEvent(vevent.text, fixedTimezoneOffsets(components));
        var metadata = parsed.event;
        if (metadata.getRecurrenceId().isBlank()) return parsed;

        // The RECURRENCE-ID's own TZID takes precedence over the event zone when the id is read.
        ZoneId zone = CalendarTimeZones.resolve(parsed.recurrenceZone.isBlank() ? metadata.getTimeZoneId()
                : parsed.recurrenceZone);
        Instant instant = CalDavEventReader.parseCalendarInstant(metadata.getRecurrenceId(), zone).orElseThrow(CalendarFileCodec::invalid);
        // Normalize the recurrence id to a date or a UTC date-time
        var stableId = metadata.getRecurrenceId().length() == 8
                ? DateTimeFormatter.BASIC_ISO_DATE.format(instant.atZone(zone).toLocalDate())
                : UTC.format(instant);
        return new FileEvent(new CalendarEventInfo(metadata, metadata.getStartEpochMillis(),
                metadata.getEndEpochMillis(), stableId), "", "");
    }

    /**
     * Replaces one stored component with a received REQUEST for the same UID, value type and
     * normalized occurrence. Organizer, sequence and DTSTAMP must show the request is not older,
     * user properties and alarms of the stored copy are carried over, and conflicting fixed-offset
     * zones are renamed.
     */
    public static String replaceOriginalRequest(String original, DocumentComponent target, String ics) throws Exception {
        var received = readReceivedRequest(ics).event;
        var components = originalDocumentComponents(original);
        int target0 = components.indexOf(target);
        var generated = generatedExportComponents(ics);
        if (target0 < 0 || generated.size() != 1) throw invalid();
        var incoming = generated.get(0);
        if (!target.uid.equals(incoming.uid) || !target.valueType.equals(incoming.valueType)) throw invalid();
        var originalComponents = calendarComponents(original.startsWith("\uFEFF") ? original.substring(1) : original);
        var originalEvents = readCalendarObject(originalComponents);
        var stored = originalEvents.get(target0).event;
        if (!stored.getRecurrenceId().equals(received.getRecurrenceId())) throw invalid();
        var incomingComponents = calendarComponents(ics.startsWith("\uFEFF") ? ics.substring(1) : ics);
        var oldVevent = originalComponents.stream().filter(c -> c.kind.equals("VEVENT")).toList().get(target0).text;
        var newVevent = incomingComponents.stream().filter(c -> c.kind.equals("VEVENT")).findFirst()
                .orElseThrow(CalendarFileCodec::invalid).text;
        var invitation = ICalendarInvitationParser.parse(ics);
        if (!invitation.getMethod().isBlank() && !invitation.getMethod().equalsIgnoreCase("REQUEST")) throw invalid();
        var organizer = stored.getOrganizer();
        // An exception without organizer inherits the one of its series master
        if (organizer.isBlank() && !target.recurrenceId.isEmpty()) {
            for (var candidate : originalEvents) {
                if (candidate.event.getUid().equals(target.uid) && candidate.event.getRecurrenceId().isEmpty()) {
                    organizer = candidate.event.getOrganizer();
                    break;
                }
            }
        }
        if (organizer.isBlank() || !organizer.equalsIgnoreCase(invitation.getOrganizer()))
            throw invitationOrganizerMismatch();
        if (invitation.getSequence() < stored.getSequence()) throw olderRequest();
        // At equal sequence the request is older when its DTSTAMP sorts before the stored one;
        // both being UTC text of one fixed width, string order equals time order. A stored
        // cancellation is also not undone by an equal-sequence request that is not cancelled.
        if (invitation.getSequence() == stored.getSequence()) {
            String oldTimestamp = propertyValue(topLevelProperty(oldVevent, "DTSTAMP"));
            String newTimestamp = propertyValue(topLevelProperty(newVevent, "DTSTAMP"));
            if ((!oldTimestamp.isEmpty() && !newTimestamp.isEmpty()
                    && newTimestamp.compareTo(oldTimestamp) < 0)
                    || (propertyValue(topLevelProperty(oldVevent, "STATUS")).equalsIgnoreCase("CANCELLED")
                    && !propertyValue(topLevelProperty(newVevent, "STATUS")).equalsIgnoreCase("CANCELLED")))
                throw olderRequest();
        }
        var zones = requestTimezones(originalComponents, incomingComponents, newVevent);
        // The expected identity carries the renamed TZID when the RECURRENCE-ID zone had to be
        // aliased.
        var updatedTarget = new DocumentComponent(incoming.uid, incoming.recurrenceId, incoming.valueType,
                zones.renamed.getOrDefault(incoming.timeZone, incoming.timeZone));
        var updatedVevent = requestWithUserData(zones.text, oldVevent);
        var physical = physicalEvents(original).get(target0);
        var updated = original.substring(0, physical.start) + fold(new StringBuilder(updatedVevent))
                + original.substring(physical.end);
        updated = addRequiredTimezones(updated, updatedVevent, zones.zones);

        var expectedComponents = new ArrayList<>(components);
        expectedComponents.set(target0, updatedTarget);
        if (!originalDocumentComponents(updated).equals(expectedComponents)) throw invalid();
        return updated;
    }

    /**
     * Replaces a whole stored family with an incoming family of the same UID that holds exactly
     * one master. Each incoming event must stand alone as a request, organizers must agree, every
     * stored or incoming pair must pass the version rules, and the new family is inserted where
     * the first stored member stood.
     */
    public static String replaceOriginalSeriesRequest(String original, DocumentComponent master, String ics)
            throws Exception {
        var components = originalDocumentComponents(original);
        int templateIndex = components.indexOf(master);
        var generated = originalDocumentComponents(ics);
        if (templateIndex < 0 || !master.recurrenceId.isEmpty()
                || generated.stream().anyMatch(c -> !c.uid.equals(master.uid))
                || generated.stream().filter(c -> c.recurrenceId.isEmpty()).count() != 1) throw invalid();
        // Searching the whole calendar text at depth 1 finds the calendar-level METHOD rather than
        // one inside an event.
        var method = propertyValue(topLevelProperty(
                ics.startsWith("\uFEFF") ? ics.substring(1) : ics, "METHOD"));
        if (!method.isBlank() && !method.equalsIgnoreCase("REQUEST")) throw invalid();

        var originalParts = calendarComponents(original.startsWith("\uFEFF") ? original.substring(1) : original);
        var incomingParts = calendarComponents(ics.startsWith("\uFEFF") ? ics.substring(1) : ics);
        var originalVevents = originalParts.stream().filter(c -> c.kind.equals("VEVENT")).toList();
        var incomingVevents = incomingParts.stream().filter(c -> c.kind.equals("VEVENT")).toList();
        var originalProjection = readCalendarObject(originalParts);
        var incomingProjection = readCalendarObject(incomingParts);
        int incomingMaster = -1;
        var stored = new HashMap<String, Integer>();
        for (int i = 0; i < components.size(); i++) {
            // Family members are keyed by occurrenceIdentity; two stored members with the same key
            // make the family ambiguous and are refused.
            if (components.get(i).uid.equals(master.uid)
                    && stored.put(occurrenceIdentity(originalProjection.get(i)), i) != null) throw invalid();
        }
        var received = new HashMap<String, Integer>();
        var receivedZones = incomingParts.stream().filter(c -> c.kind.equals("VTIMEZONE"))
                .map(c -> c.text).collect(Collectors.joining());
        for (int i = 0; i < generated.size(); i++) {
            if (generated.get(i).recurrenceId.isEmpty()) incomingMaster = i;
            if (received.put(occurrenceIdentity(incomingProjection.get(i)), i) != null) throw invalid();
            // Each received component must be valid as a request on its own
            readReceivedRequest("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                    + receivedZones + incomingVevents.get(i).text + "END:VCALENDAR\r\n");
        }
        if (incomingMaster < 0) throw invalid();
        var organizer = originalProjection.get(templateIndex).event.getOrganizer();
        if (organizer.isBlank() || !organizer.equalsIgnoreCase(incomingProjection.get(incomingMaster).event.getOrganizer()))
            throw invitationOrganizerMismatch();
        for (var entry : stored.entrySet()) {
            int i = entry.getValue();
            var oldStored = originalProjection.get(i).event;
            if (!oldStored.getOrganizer().isBlank() && !organizer.equalsIgnoreCase(oldStored.getOrganizer()))
                throw invitationOrganizerMismatch();
            // A stored override that the request drops must still not be newer than the incoming
            // master.
            if (received.get(entry.getKey()) == null)
                requireRequestVersion(originalProjection.get(i), originalVevents.get(i).text,
                        incomingProjection.get(incomingMaster), incomingVevents.get(incomingMaster).text);
        }
        var zones = requestTimezones(originalParts, incomingParts, incomingVevents.stream()
                .map(c -> c.text).collect(Collectors.joining()));
        // zones.text holds all incoming VEVENTs with renamed TZIDs; wrapping and parsing it again
        // splits it back into one text per event in the same order.
        var mapped = calendarComponents("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                + zones.text + "END:VCALENDAR\r\n").stream()
                .filter(c -> c.kind.equals("VEVENT")).toList();
        var replacement = new StringBuilder();
        for (int i = 0; i < incomingProjection.size(); i++) {
            var incoming = incomingProjection.get(i).event;
            if (!organizer.equalsIgnoreCase(incoming.getOrganizer())) throw invitationOrganizerMismatch();
            // An incoming event takes its version baseline and user data from the stored member of
            // the same occurrence, or from the stored master when there is none.
            int oldIndex = stored.getOrDefault(occurrenceIdentity(incomingProjection.get(i)), templateIndex);
            requireRequestVersion(originalProjection.get(oldIndex), originalVevents.get(oldIndex).text,
                    incomingProjection.get(i), incomingVevents.get(i).text);
            replacement.append(requestWithUserData(mapped.get(i).text, originalVevents.get(oldIndex).text));
        }
        var physical = physicalEvents(original);
        var updated = new StringBuilder();
        int index = 0;
        boolean inserted = false;
        // The whole series is replaced at the position of its first stored component
        for (var event : physical) {
            updated.append(original, index, event.start);
            if (components.get(physical.indexOf(event)).uid.equals(master.uid)) {
                if (!inserted) {
                    updated.append(fold(replacement));
                    inserted = true;
                }
            } else updated.append(original, event.start, event.end);
            index = event.end;
        }
        updated.append(original, index, original.length());
        var result = addRequiredTimezones(updated.toString(), replacement.toString(), zones.zones);
        var resultComponents = originalDocumentComponents(result);
        var unchangedOriginal = components.stream().filter(c -> !c.uid.equals(master.uid)).toList();
        var unchangedResult = resultComponents.stream().filter(c -> !c.uid.equals(master.uid)).toList();
        int replacedOccurrenceCount = stored.size();
        // Example: five stored components, three in the family, two incoming: the result must hold
        // four, and components of other UIDs must be unchanged and in order.
        if (resultComponents.size() != components.size() - replacedOccurrenceCount + generated.size()
                || !unchangedOriginal.equals(unchangedResult)) throw invalid();
        return result;
    }

    /**
     * Key for matching family members: empty for a master, otherwise the normalized id prefixed by
     * "DATE:" or "DATE-TIME:" so a date and a date-time with equal digits stay distinct.
     */
    private static String occurrenceIdentity(FileEvent event) {
        var recurrenceId = event.event.getRecurrenceId();
        return recurrenceId.isEmpty() ? "" : (event.event.isAllDay() ? "DATE:" : "DATE-TIME:") + recurrenceId;
    }

    private static IllegalArgumentException olderRequest() {
        return new IllegalArgumentException("Die Einladung ist älter als der gespeicherte Termin.");
    }

    /**
     * Same version rule as replaceOriginalRequest: a lower sequence is refused, and at equal
     * sequence an earlier DTSTAMP or an attempt to undo a cancellation is refused too.
     */
    private static void requireRequestVersion(FileEvent stored, String oldVevent,
            FileEvent incoming, String newVevent) {
        if (incoming.event.getSequence() < stored.event.getSequence()) throw olderRequest();
        if (incoming.event.getSequence() == stored.event.getSequence()) {
            var oldTimestamp = propertyValue(topLevelProperty(oldVevent, "DTSTAMP"));
            var newTimestamp = propertyValue(topLevelProperty(newVevent, "DTSTAMP"));
            if ((!oldTimestamp.isEmpty() && !newTimestamp.isEmpty()
                    && newTimestamp.compareTo(oldTimestamp) < 0)
                    || (stored.event.isCancelled() && !incoming.event.isCancelled())) throw olderRequest();
        }
    }

    /**
     * Chooses the VTIMEZONE blocks a request needs. Only zones that the incoming event refers to
     * are kept; a zone whose id is already defined differently in the stored calendar is accepted
     * only when it has a fixed offset and is then renamed to an alias, with matching TZID
     * parameters in the event rewritten.
     */
    private static RequestEdit requestTimezones(List<Component> original, List<Component> incoming,
            String incomingVevent) throws Exception {
        var exactOriginal = new LinkedHashMap<String, String>();
        for (var component : original) if (component.kind.equals("VTIMEZONE"))
            exactOriginal.put(timezoneId(component.text), component.text);
        var zones = new LinkedHashMap<String, String>();
        var renamed = new LinkedHashMap<String, String>();
        Set<String> incomingIds = incoming.stream().filter(c -> c.kind.equals("VTIMEZONE"))
                .map(c -> timezoneId(c.text)).collect(Collectors.toSet());
        for (var component : incoming) {
            if (!component.kind.equals("VTIMEZONE")) continue;
            String sourceId = timezoneId(component.text);
            if (!usesTimezone(incomingVevent, sourceId)) continue;
            String id = sourceId;
            String definition = component.text;
            // An identical definition under the same id is reused without renaming.
            if (exactOriginal.containsKey(sourceId) && !exactOriginal.get(sourceId).equals(component.text)) {
                String fixed = fixedTimezoneOffset(component.text);
                if (fixed == null) throw new IllegalArgumentException(
                        "Die Zeitzonendefinition der Einladung widerspricht dem Kalenderoriginal.");
                // Conflicting fixed-offset zones get an alias derived from their definition's hash
                String base = "MOrga-" + new BigInteger(1, MessageDigest.getInstance("SHA-256")
                        .digest(component.text.getBytes(StandardCharsets.UTF_8))).toString(16);
                String candidate = base;
                int suffix = 0;
                while (true) {
                    definition = component.text.replace("\r\n" + topLevelProperty(component.text, "TZID")
                            + "\r\n", "\r\nTZID:" + candidate + "\r\n");
                    String existing = exactOriginal.containsKey(candidate) ? exactOriginal.get(candidate)
                            : zones.get(candidate);
                    // The candidate must not be a TZID of the incoming calendar and must be free
                    // or bound to this same definition; otherwise suffixes -1, -2 and so on are
                    // tried.
                    if (!incomingIds.contains(candidate) && (existing == null || existing.equals(definition))) break;
                    candidate = base + "-" + ++suffix;
                }
                renamed.put(sourceId, candidate);
                id = candidate;
            }
            zones.put(id, definition);
        }
        var updatedEvent = incomingVevent;
        if (!renamed.isEmpty()) {
            var mapped = new StringBuilder();
            // The event text comes from calendarComponents and is unfolded with CRLF, so each
            // split part is one whole property line.
            for (var line : incomingVevent.split("\r\n"))
                mapped.append(mapTimezoneParameter(line, renamed::get)).append("\r\n");
            updatedEvent = mapped.toString();
        }
        return new RequestEdit(updatedEvent, zones, renamed);
    }

    /**
     * Handles a request for an occurrence that has no stored override: the occurrence is first
     * materialized from the master and then replaced. The normalized recurrence id is a date or
     * ends in 'Z', which is why "UTC" is passed as its zone.
     */
    public static String appendOriginalRequest(String original, DocumentComponent master, String ics)
            throws Exception {
        var request = readReceivedRequest(ics).event;
        var incoming = generatedExportComponents(ics).get(0);
        if (!master.recurrenceId.isEmpty() || !master.uid.equals(incoming.uid)
                || incoming.recurrenceId.isEmpty()) throw invalid();
        var expanded = materializeOriginalOccurrence(original, master, request.getRecurrenceId(), "UTC");
        var components = originalDocumentComponents(expanded);
        // materializeOriginalOccurrence appends the new override after every existing event, so
        // the last identity is the one to replace.
        return replaceOriginalRequest(expanded, components.get(components.size() - 1), ics);
    }

    /**
     * True when any line's TZID parameter equals the id exactly; the text must be unfolded CRLF
     * lines.
     */
    private static boolean usesTimezone(String component, String id) {
        for (var line : component.split("\r\n")) {
            int separator = ICalendarInvitationParser.valueSeparator(line);
            if (separator > 0 && id.equals(ICalendarInvitationParser.parameter(line.substring(0, separator), "TZID")))
                return true;
        }
        return false;
    }

    /**
     * Builds the incoming event text with the stored user data: incoming alarms and user
     * properties are dropped, and the stored ones are placed right before END:VEVENT, with all
     * lines ending in CRLF and empty lines left out.
     */
    private static String requestWithUserData(String incoming, String original) {
        var originalFields = eventFields(original);
        var retained = new ArrayList<String>();
        for (var entry : originalFields.entrySet()) {
            if (requestUserProperty(entry.getKey())) retained.addAll(entry.getValue());
        }
        String originalAlarms = String.join("", eventAlarms(original));

        var updated = new StringBuilder();
        int depth = 0;
        int skippedAlarmDepth = 0;
        // Incoming alarms and user properties are dropped; the stored ones are appended before END:VEVENT
        for (var line : ICalendarInvitationParser.unfold(incoming).split("\r\n")) {
            boolean begin = line.regionMatches(true, 0, "BEGIN:", 0, 6);
            boolean end = line.regionMatches(true, 0, "END:", 0, 4);
            if (begin) {
                // A VALARM opened at depth 1 marks depth 2 as skipped, so its lines, nested parts
                // included, are dropped until its END at that depth.
                if (depth == 1 && line.equalsIgnoreCase("BEGIN:VALARM")) skippedAlarmDepth = 2;
                depth++;
            }
            // The check runs while depth is still 1, before END:VEVENT is written and depth falls,
            // so stored data lands inside the event.
            if (depth == 1 && line.equalsIgnoreCase("END:VEVENT")) {
                for (var property : retained) updated.append(property).append("\r\n");
                updated.append(originalAlarms);
            }
            var name = line.split("[;:]", 2)[0].toUpperCase(Locale.ROOT);
            if (skippedAlarmDepth == 0 && !(depth == 1 && requestUserProperty(name)) && !line.isEmpty())
                updated.append(line).append("\r\n");
            if (end) {
                if (depth == skippedAlarmDepth) skippedAlarmDepth = 0;
                depth--;
            }
        }
        return updated.toString();
    }

    /**
     * User-owned properties that survive a request update: CATEGORIES, the last-acknowledged
     * property and any property whose name begins with the snooze prefix.
     */
    private static boolean requestUserProperty(String name) {
        return name.equals("CATEGORIES") || name.equals("X-MOZ-LASTACK")
                || name.startsWith("X-MOZ-SNOOZE-TIME");
    }

    /**
     * Prepares a calendar holding one family for a move: there must be exactly one master and one
     * UID. The master may be edited under the move sequence rule, and all top-level components
     * other than events and time zones are removed before the identities are checked again.
     */
    public static String prepareOriginalMove(String original, CalendarEventPayload movedMaster) throws Exception {
        var components = originalDocumentComponents(original);
        var masters = components.stream().filter(c -> c.recurrenceId.isEmpty()).toList();
        if (masters.size() != 1 || components.stream().anyMatch(c -> !c.uid.equals(masters.get(0).uid)))
            throw invalid();
        var updated = movedMaster == null ? original
                : editOriginalComponent(original, masters.get(0), movedMaster, true);

        // Only VEVENT and VTIMEZONE components are kept
        var output = new StringBuilder();
        int index = 0;
        for (var component : physicalComponents(updated)) {
            // Kept components are not copied here; they stay inside the range copied before the
            // next removed component or in the final tail.
            if (component.kind.equals("VEVENT") || component.kind.equals("VTIMEZONE")) continue;
            output.append(updated, index, component.start);
            index = component.end;
        }
        updated = output.append(updated, index, updated.length()).toString();
        if (!originalDocumentComponents(updated).equals(components)) throw invalid();
        return updated;
    }

    public static String editOriginalParticipation(String original, DocumentComponent target,
                                                   String mailbox, String action, int expectedSequence) throws Exception {
        // Overload without a reply revision, so the PARTSTAT is written without any revision
        // check.
        return editOriginalParticipation(original, target, mailbox, action, expectedSequence, null);
    }

    public static String editOriginalParticipation(String value, DocumentComponent identity,
            String participant, String status, int sequence, String revision) throws Exception {
        // Sets PARTSTAT on the participant's ATTENDEE line. The stored sequence must equal the one
        // given, and the participant may not be the organizer.
        if (!Set.of("ACCEPTED", "TENTATIVE", "DECLINED").contains(status)
                || participant == null || participant.isBlank()) throw invalid();
        List<DocumentComponent> identities = originalDocumentComponents(value);
        int selected = identities.indexOf(identity);
        if (selected < 0) throw invalid();
        List<Component> parts = calendarComponents(value.startsWith("\uFEFF")
                ? value.substring(1) : value);
        CalendarEventInfo original = readCalendarObject(parts).get(selected).event;
        if (original.getSequence() != sequence
                || original.getOrganizer().equalsIgnoreCase(participant)) throw invalid();
        String text = parts.stream().filter(part -> part.kind.equals("VEVENT"))
                .toList().get(selected).text;
        String replyKey = CalendarMailDavService.replyRevisionKey(participant);
        if (revision != null) {
            // A revision is ten digits of sequence, a slash and a UTC stamp, and its sequence may
            // not be below the event's; being fixed-width, revisions sort by sequence and then
            // time as plain strings.
            if (!revision.matches("[0-9]{10}/[0-9]{8}T[0-9]{6}Z")
                    || Long.parseLong(revision.substring(0, 10)) < sequence) throw invalid();
            // If the stored revision is already the same or later, the call returns the calendar
            // unchanged, so a reply applied twice or out of order is ignored.
            if (CalendarMailScanner.property(text, replyKey).compareTo(revision) >= 0) return value;
        }
        StringBuilder finalText = new StringBuilder();
        int nested = 0;
        int changes = 0;
        for (String line : ICalendarInvitationParser.unfold(text).split("\r\n")) {
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) nested++;
            // The ninth character must be ';' or ':' so names that only begin with ATTENDEE do not
            // match; nested ATTENDEE lines, for example in a VALARM, are skipped by the depth
            // check.
            if (nested == 1 && line.length() > 8 && line.regionMatches(true, 0, "ATTENDEE", 0, 8)
                    && (line.charAt(8) == ';' || line.charAt(8) == ':')) {
                int colon = ICalendarInvitationParser.valueSeparator(line);
                if (colon > 0 && line.substring(colon + 1).replaceFirst("(?i)^mailto:", "").trim()
                        .equalsIgnoreCase(participant.trim())) {
                    line = ICalendarInvitationParser.withParameter(line.substring(0, colon),
                            "PARTSTAT", status) + line.substring(colon);
                    changes++;
                }
            }
            finalText.append(line).append("\r\n");
            if (line.regionMatches(true, 0, "END:", 0, 4)) nested--;
        }
        // Exactly one attendee line must match the address (after an optional mailto: prefix,
        // ignoring case); none or several are refused.
        if (changes != 1) throw invalid();
        PhysicalEvent physical = physicalEvents(value).get(selected);
        String replacement = finalText.toString();
        // The revision property is replaced or added before END:VEVENT so a later, older reply can
        // be recognized.
        if (revision != null) replacement = replaceComponentProperty(replacement, replyKey,
                revision, true);
        String result = value.substring(0, physical.start)
                + fold(new StringBuilder(replacement)) + value.substring(physical.end);
        if (!originalDocumentComponents(result).equals(identities)) throw invalid();
        return result;
    }

    public static String originalReplyComponent(String value, DocumentComponent identity)
            throws Exception {
        // Extracts one event with every VTIMEZONE of the calendar into a standalone calendar,
        // which must parse to exactly one invitation.
        List<DocumentComponent> identities = originalDocumentComponents(value);
        int selected = identities.indexOf(identity);
        if (selected < 0) throw invalid();
        List<Component> parts = calendarComponents(value.startsWith("\uFEFF")
                ? value.substring(1) : value);
        String event = parts.stream().filter(part -> part.kind.equals("VEVENT"))
                .toList().get(selected).text;
        StringBuilder result = new StringBuilder(
                "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n");
        parts.stream().filter(part -> part.kind.equals("VTIMEZONE"))
                .forEach(part -> result.append(part.text));
        result.append(event).append("END:VCALENDAR\r\n");
        if (ICalendarInvitationParser.parseAll(result.toString(), true).size() != 1) {
            throw invalid();
        }
        return result.toString();
    }

    /**
     * Requires one ORGANIZER and SCHEDULE-AGENT shared by every VEVENT; without auto scheduling a
     * server-scheduled organizer is marked as SCHEDULE-AGENT=CLIENT.
     */
    public static OriginalReplyScheduling prepareOriginalReplyScheduling(String value,
            boolean schedulingAvailable) throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(value);
        List<Component> parts = calendarComponents(value.startsWith("\uFEFF")
                ? value.substring(1) : value).stream().filter(part -> part.kind.equals("VEVENT"))
                .toList();
        String effective = null;
        String organizer = null;
        ArrayList<String> replacements = new ArrayList<>();
        for (Component part : parts) {
            String property = topLevelProperty(part.text, "ORGANIZER");
            if (property == null) throw invalid();
            int colon = ICalendarInvitationParser.valueSeparator(property);
            if (colon < 0 || property.substring(colon + 1).isBlank()) throw invalid();
            var agents = propertyParameters(property).stream()
                    .filter(item -> item.split("=", 2)[0].equalsIgnoreCase("SCHEDULE-AGENT"))
                    .toList();
            if (agents.size() > 1) throw invalid();
            // A missing SCHEDULE-AGENT counts as SERVER; the value is upper-cased and may only
            // hold letters, digits and hyphens.
            String current = agents.isEmpty() ? "SERVER"
                    : ICalendarInvitationParser.parameter(property.substring(0, colon), "SCHEDULE-AGENT")
                    .toUpperCase(Locale.ROOT);
            if (!current.matches("[A-Z0-9-]+")) throw invalid();
            // Every VEVENT must agree with the first on agent and on organizer address (ignoring
            // case).
            if (effective != null && (!current.equals(effective)
                    || !property.substring(colon + 1).equalsIgnoreCase(organizer))) throw invalid();
            effective = current;
            organizer = property.substring(colon + 1);

            int nested = 0;
            int matches = 0;
            StringBuilder finalText = new StringBuilder();
            for (String line : ICalendarInvitationParser.unfold(part.text).split("\r\n")) {
                if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) nested++;
                if (nested == 1 && line.split("[;:]", 2)[0].equalsIgnoreCase("ORGANIZER")) {
                    matches++;
                    // The separator position found on the unfolded ORGANIZER line is reused,
                    // because this loop walks the same unfolded text.
                    if (current.equals("SERVER") && !schedulingAvailable) {
                        line = ICalendarInvitationParser.withParameter(
                                line.substring(0, colon), "SCHEDULE-AGENT", "CLIENT")
                                + line.substring(colon);
                    }
                }
                finalText.append(line).append("\r\n");
                if (line.regionMatches(true, 0, "END:", 0, 4)) nested--;
            }
            if (matches != 1) throw invalid();
            replacements.add(fold(finalText));
        }
        // A calendar without events has no agent to report and is refused.
        if (effective == null) throw invalid();
        if (effective.equals("SERVER") && !schedulingAvailable) {
            String result = value;
            List<PhysicalEvent> physical = physicalEvents(value);
            // Spans are replaced from the last backwards so earlier offsets stay valid while the
            // text changes length.
            for (int index = physical.size() - 1; index >= 0; index--) {
                PhysicalEvent event = physical.get(index);
                result = result.substring(0, event.start) + replacements.get(index)
                        + result.substring(event.end);
            }
            if (!originalDocumentComponents(result).equals(identities)) throw invalid();
            return new OriginalReplyScheduling(result, "CLIENT");
        }
        // Other agents are reported as NONE, and the calendar is returned unchanged.
        return new OriginalReplyScheduling(value, Set.of("SERVER", "CLIENT").contains(effective)
                ? effective : "NONE");
    }

    public static String materializeOriginalOccurrence(String value, DocumentComponent identity,
            String requestedRecurrenceId, String requestedTimeZone) throws Exception {
        // Overload that refuses occurrences removed by EXDATE.
        return materializeOriginalOccurrence(value, identity, requestedRecurrenceId,
                requestedTimeZone, false);
    }

    /**
     * Appends a new override for one occurrence of a recurring, non-cancelled master. The
     * occurrence id is read in the requested zone (or the master zone for all-day or a blank
     * zone), must fall on a generated start and may not already have an override. The copy keeps
     * every master property except dates and recurrence, which are rewritten in the master's
     * DTSTART style.
     */
    public static String materializeOriginalOccurrence(String value, DocumentComponent identity,
            String recurrenceId, String requestedTimeZone, boolean includeExcluded)
            throws Exception {
        List<DocumentComponent> beforeIdentities = originalDocumentComponents(value);
        int masterIndex = beforeIdentities.indexOf(identity);
        if (masterIndex < 0 || !identity.recurrenceId().isEmpty()
                || recurrenceId == null || recurrenceId.isBlank()) {
            throw invalid();
        }
        List<Component> parts = calendarComponents(value.startsWith("\uFEFF")
                ? value.substring(1) : value);
        FileEvent master = readCalendarObject(parts).get(masterIndex);
        if (master.event.isCancelled() || master.event.getRecurrenceRule().isBlank()
                && master.recurrenceProperties.isBlank()) throw invalid();
        boolean allDay = master.event.isAllDay();
        if (allDay ? !recurrenceId.matches("[0-9]{8}")
                : !recurrenceId.matches("[0-9]{8}T[0-9]{6}Z?")) throw invalid();
        ZoneId masterZone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        ZoneId requestZone = allDay || requestedTimeZone.isBlank()
                ? masterZone : CalendarTimeZones.resolve(requestedTimeZone);
        Instant selected = CalDavEventReader.parseCalendarInstant(recurrenceId, requestZone)
                .orElseThrow(CalendarFileCodec::invalid);
        long selectedMillis = selected.toEpochMilli();
        if (beforeIdentities.stream().anyMatch(key -> key.uid().equals(identity.uid())
                && !key.recurrenceId().isEmpty()
                && (allDay ? key.recurrenceId().equals(recurrenceId)
                : CalendarMailDavService.sameRecurrence(key.recurrenceId(), key.timeZone(),
                recurrenceId, requestedTimeZone)))) throw invalid();
        // With includeExcluded the recurrence lines are wrapped in BEGIN and END so
        // withoutEventProperties treats them as depth 1 and can drop EXDATE, letting an excluded
        // date be recreated.
        List<CalendarEventInfo> occurrence = CalDavEventReader.expandLocal(master.event,
                includeExcluded
                ? withoutEventProperties("BEGIN:VEVENT\r\n"
                + master.recurrenceProperties + "END:VEVENT\r\n", Set.of("EXDATE"))
                : master.recurrenceProperties,
                List.of(), selectedMillis, Math.addExact(selectedMillis, 1L)).stream()
                .filter(event -> event.getStartEpochMillis() == selectedMillis).toList();
        if (occurrence.size() != 1) throw invalid();
        CalendarEventInfo event = occurrence.get(0);

        String text = parts.stream().filter(part -> part.kind.equals("VEVENT"))
                .toList().get(masterIndex).text;
        String originalStart = topLevelProperty(text, "DTSTART");
        if (originalStart == null) throw invalid();
        String start = propertyAt("DTSTART", originalStart, selectedMillis, masterZone, allDay);
        // The end comes from the expanded occurrence, so a master using DURATION gets an explicit
        // DTEND.
        String end = propertyAt("DTEND", originalStart, event.getEndEpochMillis(), masterZone, allDay);
        String recurrence = propertyAt("RECURRENCE-ID", originalStart, selectedMillis, masterZone, allDay);
        String occurrenceText = appendEventProperties(withoutEventProperties(text,
                Set.of("DTSTART", "DTEND", "DURATION", "RRULE", "RDATE", "EXRULE", "EXDATE",
                        "RECURRENCE-ID")), start + "\r\n" + end + "\r\n" + recurrence + "\r\n");

        // The first line that is END:VCALENDAR, in any case and optionally followed by CR, is the
        // insertion point for the new override.
        Matcher calendarEnd = Pattern.compile("(?im)^END:VCALENDAR\\r?$").matcher(value);
        if (!calendarEnd.find()) throw invalid();
        String result = value.substring(0, calendarEnd.start())
                + fold(new StringBuilder(occurrenceText))
                + value.substring(calendarEnd.start());
        List<DocumentComponent> afterIdentities = originalDocumentComponents(result);
        // The old identities must stay first and in order, with exactly one new one added at the
        // end.
        if (afterIdentities.size() != beforeIdentities.size() + 1
                || !afterIdentities.subList(0, beforeIdentities.size()).equals(beforeIdentities)) {
            throw invalid();
        }
        return result;
    }

    /** Excludes one exact occurrence from the original master without logically cancelling it. */
    public static String excludeOriginalOccurrence(String value, DocumentComponent identity,
            String requestedRecurrenceId, String requestedTimeZone) throws Exception {
        return excludeOriginalOccurrence(value, identity, requestedRecurrenceId,
                requestedTimeZone, false);
    }

    /**
     * Removes one occurrence: an existing override of it is deleted, and an EXDATE is added to the
     * master when the rules still produce it. The occurrence must be one the rules generate
     * ignoring EXDATE, or have an override; when requireCurrentPositiveOccurrence is set, only the
     * former counts.
     */
    private static String excludeOriginalOccurrence(String value,
            DocumentComponent identity, String recurrence, String requestedTimeZone,
            boolean requireCurrentPositiveOccurrence) throws Exception {
        List<DocumentComponent> beforeIdentities = originalDocumentComponents(value);
        int masterIndex = beforeIdentities.indexOf(identity);
        if (masterIndex < 0 || !identity.recurrenceId().isEmpty()
                || recurrence == null || recurrence.isBlank()) {
            throw invalid();
        }
        List<Component> parts = calendarComponents(value.startsWith("\uFEFF")
                ? value.substring(1) : value);
        FileEvent master = readCalendarObject(parts).get(masterIndex);
        boolean allDay = master.event.isAllDay();
        if (allDay ? !recurrence.matches("[0-9]{8}")
                : !recurrence.matches("[0-9]{8}T[0-9]{6}Z?")) throw invalid();
        ZoneId masterZone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        ZoneId requestZone = allDay || requestedTimeZone.isBlank()
                ? masterZone : CalendarTimeZones.resolve(requestedTimeZone);
        Instant selected = CalDavEventReader.parseCalendarInstant(recurrence, requestZone)
                .orElseThrow(CalendarFileCodec::invalid);
        long selectedMillis = selected.toEpochMilli();
        long nextMillis = Math.addExact(selectedMillis, 1L);
        String recurrenceWithoutExclusions = master.recurrenceProperties.lines()
                .filter(line -> !line.split("[;:]", 2)[0].equalsIgnoreCase("EXDATE"))
                .collect(Collectors.joining("\r\n"));
        // currentPositive asks whether the rules generate the start when EXDATE is ignored;
        // currentLive whether it is still visible with EXDATE applied.
        boolean currentPositive = (!master.event.getRecurrenceRule().isBlank()
                || !master.recurrenceProperties.isBlank())
                && CalDavEventReader.expandLocal(master.event, recurrenceWithoutExclusions,
                        List.of(), selectedMillis, nextMillis).stream()
                        .anyMatch(event -> event.getStartEpochMillis() == selectedMillis);
        boolean currentLive = CalDavEventReader.expandLocal(master.event,
                master.recurrenceProperties, List.of(), selectedMillis, nextMillis).stream()
                .anyMatch(event -> event.getStartEpochMillis() == selectedMillis);
        int exceptionIndex = -1;
        for (int index = 0; index < beforeIdentities.size(); index++) {
            DocumentComponent candidate = beforeIdentities.get(index);
            if (candidate.uid().equals(identity.uid()) && !candidate.recurrenceId().isEmpty()
                    && (allDay ? candidate.recurrenceId().equals(recurrence)
                    : CalendarMailDavService.sameRecurrence(candidate.recurrenceId(),
                    candidate.timeZone(), recurrence, requestedTimeZone))) {
                if (exceptionIndex >= 0) throw invalid();
                exceptionIndex = index;
            }
        }
        if (requireCurrentPositiveOccurrence && !currentPositive
                || !currentPositive && exceptionIndex < 0) {
            throw invalid();
        }
        // Neither a live occurrence nor an override exists, so there is nothing to exclude.
        if (!currentLive && exceptionIndex < 0) return value;

        String result = value;
        if (exceptionIndex >= 0) {
            PhysicalEvent exception = physicalEvents(result).get(exceptionIndex);
            result = result.substring(0, exception.start) + result.substring(exception.end);
        }
        if (currentLive) {
            String text = parts.stream().filter(part -> part.kind.equals("VEVENT"))
                    .toList().get(masterIndex).text;
            String originalStart = topLevelProperty(text, "DTSTART");
            if (originalStart == null) throw invalid();
            String exdate = propertyAt("EXDATE", originalStart, selectedMillis, masterZone,
                    allDay) + "\r\n";
            String finalText = fold(new StringBuilder(appendEventProperties(text, exdate)));
            // Deleting an override that stood before the master moves the master one place up, for
            // example from index 3 to 2.
            PhysicalEvent span = physicalEvents(result).get(masterIndex
                    - (exceptionIndex >= 0 && exceptionIndex < masterIndex ? 1 : 0));
            result = result.substring(0, span.start) + finalText
                    + result.substring(span.end);
        }
        List<DocumentComponent> expected = new ArrayList<>(beforeIdentities);
        if (exceptionIndex >= 0) expected.remove(exceptionIndex);
        if (!originalDocumentComponents(result).equals(expected)) throw invalid();
        return result;
    }

    /** Copies the original master under a new UID, keeping only the VTIMEZONE components beside it. */
    public static String forkOriginalMaster(String value, DocumentComponent identity, String uid)
            throws Exception {
        List<DocumentComponent> beforeIdentities = originalDocumentComponents(value);
        int index = beforeIdentities.indexOf(identity);
        // The new UID must be non-blank, differ from the old one and contain no control
        // characters, and the identity must be a master.
        if (index < 0 || !identity.recurrenceId().isEmpty() || uid == null || uid.isBlank()
                || uid.equals(identity.uid()) || uid.chars().anyMatch(c -> c < 0x20 || c == 0x7F)) {
            throw invalid();
        }
        PhysicalEvent selected = physicalEvents(value).get(index);
        StringBuilder result = new StringBuilder();
        int cursor = 0;
        for (PhysicalComponent component : physicalComponents(value)) {
            result.append(value, cursor, component.start);
            // The master is recognized by its start offset; other events, including its overrides,
            // and all other components are left out.
            if (component.start == selected.start && component.kind.equals("VEVENT")) {
                String text = replaceComponentProperty(value.substring(component.start,
                        component.end), "UID", originalExportText(uid), false);
                result.append(text);
            } else if (component.kind.equals("VTIMEZONE")) {
                result.append(value, component.start, component.end);
            }
            cursor = component.end;
        }
        result.append(value, cursor, value.length());
        // The fork must hold exactly one identity: the new UID with the master's empty recurrence
        // data.
        DocumentComponent expected = new DocumentComponent(uid, "", identity.valueType(),
                identity.timeZone());
        String forked = result.toString();
        if (!originalDocumentComponents(forked).equals(List.of(expected))) throw invalid();
        return forked;
    }

    /**
     * Forks the master and turns RDATE periods into plain date-times, except periods of new
     * children or of excluded dates.
     */
    public static String forkOriginalMasterForNative(String value, DocumentComponent identity,
            String uid, Set<Long> exactCreatedChildren) throws Exception {
        // Works on the forked master, so the master is the only event and the exclusions come from
        // its own EXDATE lines.
        String forked = forkOriginalMaster(value, identity, uid);
        List<Component> parts = calendarComponents(forked.startsWith("\uFEFF")
                ? forked.substring(1) : forked);
        FileEvent master = readCalendarObject(parts).get(0);
        ZoneId zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        String standard = parts.stream().filter(part -> part.kind.equals("VTIMEZONE"))
                .map(Component::text).collect(Collectors.joining());
        Set<Long> exclusions = CalDavEventReader.recurrenceDates(
                masterExpansionSource(parts, 0), "EXDATE", zone, true).keySet();

        PhysicalEvent physicalComponent = physicalEvents(forked).get(0);
        String oldComponent = forked.substring(physicalComponent.start, physicalComponent.end);
        StringBuilder newComponent = new StringBuilder(oldComponent);
        List<PhysicalProperty> properties = physicalProperties(oldComponent);
        // Properties are walked from last to first so each replacement keeps earlier offsets
        // valid.
        for (int index = properties.size() - 1; index >= 0; index--) {
            PhysicalProperty property = properties.get(index);
            if (property.depth != 1 || !property.name.equalsIgnoreCase("RDATE")) continue;

            // Each token is checked on its own; tokens without a period are kept as they are.
            ArrayList<String> preserved = new ArrayList<>();
            ArrayList<String> localActiveBodies = new ArrayList<>();
            for (String token : property.value.split(",", -1)) {
                Map<Long, Long> starts = CalDavEventReader.recurrenceDates(
                        "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                        + standard + "BEGIN:VEVENT\r\n" + property.header + ":" + token
                        + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", "RDATE", zone, true);
                if (starts.size() != 1) throw invalid();
                long start = starts.keySet().iterator().next();
                // A PERIOD token whose start is neither a newly created child nor excluded is
                // rewritten as its start alone; other tokens keep their original text under the
                // original header.
                if (token.contains("/") && !exactCreatedChildren.contains(start)
                        && !exclusions.contains(start)) {
                    localActiveBodies.add(token.substring(0, token.indexOf('/')));
                } else {
                    preserved.add(token);
                }
            }
            if (localActiveBodies.isEmpty()) continue;
            StringBuilder replacement = new StringBuilder();
            if (!preserved.isEmpty()) {
                replacement.append(property.header).append(':')
                        .append(String.join(",", preserved)).append("\r\n");
            }
            // Only VALUE is replaced on the new line; TZID and other parameters of the original
            // header are kept, so the start text keeps its meaning.
            String localActive = "RDATE;VALUE=DATE-TIME:"
                    + String.join(",", localActiveBodies);
            replacement.append(mergePropertyParameters(property.header + ":" + property.value,
                    localActive, Set.of("VALUE"))).append("\r\n");
            // The folded replacement is written with the original property's line ending, or CRLF
            // when it had none.
            String ending = property.ending.isEmpty() ? "\r\n" : property.ending;
            newComponent.replace(property.start, property.end,
                    fold(replacement).replace("\r\n", ending));
        }
        String result = forked.substring(0, physicalComponent.start) + newComponent
                + forked.substring(physicalComponent.end);
        if (!originalDocumentComponents(result).equals(originalDocumentComponents(forked))) {
            throw invalid();
        }
        return result;
    }


    /**
     * Finds where a series splits when its rule is shortened. The new rule must keep everything
     * but COUNT or UNTIL. With COUNT the cut is the first occurrence beyond the new count; with
     * UNTIL it is the moment just after UNTIL, which must be a visible occurrence or the original
     * start of an override.
     */
    public static OriginalSeriesBoundary originalFollowingSplitBoundary(String input, DocumentComponent identity,
            String shortenedRule) throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        if (index < 0 || !identity.recurrenceId().isEmpty() || shortenedRule == null) {
            throw invalid();
        }
        List<Component> components = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
        List<FileEvent> events = readCalendarObject(components);
        FileEvent master = events.get(index);
        String previousRule = master.event.getRecurrenceRule().toUpperCase(Locale.ROOT);
        String shortenedRuleUpper = shortenedRule.toUpperCase(Locale.ROOT);
        validateRule(previousRule);
        validateRule(shortenedRuleUpper);
        Map<String, String> previous = CalDavEventReader.recurrenceRule(previousRule);
        Map<String, String> next = CalDavEventReader.recurrenceRule(shortenedRuleUpper);
        // Rule shapes are compared with COUNT and UNTIL removed and defaults filled in, so only
        // the ending may change.
        if (!followingRuleShape(previous).equals(followingRuleShape(next))) {
            throw invalid();
        }

        ZoneId zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        String nativeSet = masterExpansionSource(components, index);
        List<Long> visible = CalDavEventReader.expandLocal(master.event, nativeSet, List.of(),
                        master.event.getStartEpochMillis(), Long.MAX_VALUE).stream()
                .map(CalendarEventInfo::getStartEpochMillis).sorted().toList();
        long cut;
        if (previous.containsKey("COUNT")) {
            // The new COUNT must be positive and below both the old COUNT and the number of
            // visible occurrences, and no UNTIL may be added.
            int count = Integer.parseInt(next.getOrDefault("COUNT", "0"));
            if (next.containsKey("UNTIL") || count <= 0
                    || count >= Integer.parseInt(previous.get("COUNT")) || count >= visible.size()) {
                throw invalid();
            }
            cut = visible.get(count);
            HashSet<Long> candidates = new HashSet<>();
            candidates.add(cut);
            for (int i = 0; i < identities.size(); i++) {
                DocumentComponent key = identities.get(i);
                if (key.uid().equals(identity.uid()) && !key.recurrenceId().isEmpty()) {
                    long original = CalDavEventReader.parseCalendarInstant(
                                    events.get(i).event.getRecurrenceId(), zone)
                            .orElseThrow(CalendarFileCodec::invalid).toEpochMilli();
                    // An override whose original start falls between the last kept and the cut
                    // occurrence makes the split ambiguous; for visible starts 10, 20, 30 and
                    // count 2 the cut is 30, and an override originally at 25 adds a second
                    // candidate, which is refused.
                    int position = Collections.binarySearch(visible, original);
                    int before = position >= 0 ? position : -position - 1;
                    if (original >= master.event.getStartEpochMillis() && before == count) {
                        candidates.add(original);
                    }
                }
            }
            if (candidates.size() != 1) {
                throw invalid();
            }
        } else {
            String until = next.getOrDefault("UNTIL", "");
            if (next.containsKey("COUNT") || (master.event.isAllDay()
                    ? !until.matches("[0-9]{8}") : !until.matches("[0-9]{8}T[0-9]{6}Z"))) {
                throw invalid();
            }
            Instant inclusive = CalDavEventReader.parseCalendarInstant(until, zone)
                    .orElseThrow(CalendarFileCodec::invalid);
            // UNTIL is inclusive: an all-day split starts the day after UNTIL in the master zone,
            // and a timed split one second after it, so for a next occurrence at T the rule must
            // say T minus one second.
            if (master.event.isAllDay()) {
                cut = inclusive.atZone(zone).plusDays(1).toInstant().toEpochMilli();
            } else {
                cut = Math.addExact(inclusive.toEpochMilli(), 1000);
            }
            if (previous.containsKey("UNTIL")) {
                Instant previousEnd = CalDavEventReader
                        .parseCalendarInstant(previous.get("UNTIL"), zone)
                        .orElseThrow(CalendarFileCodec::invalid);
                // An existing UNTIL may only move earlier.
                if (!inclusive.isBefore(previousEnd)) {
                    throw invalid();
                }
            }
            boolean explicit = false;
            for (int i = 0; i < identities.size(); i++) {
                DocumentComponent key = identities.get(i);
                if (key.uid().equals(identity.uid()) && !key.recurrenceId().isEmpty()
                        && CalDavEventReader.parseCalendarInstant(
                                events.get(i).event.getRecurrenceId(), zone)
                                .orElseThrow(CalendarFileCodec::invalid).toEpochMilli() == cut) {
                    explicit = true;
                }
            }
            if (Collections.binarySearch(visible, cut) < 0 && !explicit) {
                throw invalid();
            }
        }
        if (cut <= master.event.getStartEpochMillis()) {
            throw invalid();
        }
        // The cut is passed on as a date in the master zone or as a UTC date-time, matching the
        // master's all-day flag.
        String recurrence = master.event.isAllDay()
                ? DateTimeFormatter.BASIC_ISO_DATE.format(
                        Instant.ofEpochMilli(cut).atZone(zone).toLocalDate())
                : UTC.format(Instant.ofEpochMilli(cut));
        return originalSeriesBoundary(input, identity, recurrence, zone.getId());
    }

    /**
     * Rule parts without COUNT and UNTIL, with WKST and INTERVAL defaulted, so "FREQ=WEEKLY" and
     * "FREQ=WEEKLY;INTERVAL=1;WKST=MO" have the same shape.
     */
    private static Map<String, String> followingRuleShape(Map<String, String> rule) {
        HashMap<String, String> shape = new HashMap<>(rule);
        shape.remove("COUNT");
        shape.remove("UNTIL");
        shape.putIfAbsent("WKST", "MO");
        shape.putIfAbsent("INTERVAL", "1");
        return shape;
    }

    /**
     * Standalone calendar with every VTIMEZONE and the chosen VEVENT, for reading one event's
     * recurrence dates.
     */
    private static String masterExpansionSource(List<Component> components, int eventIndex) {
        String zones = components.stream()
                .filter(component -> component.kind.equals("VTIMEZONE"))
                .map(Component::text).collect(Collectors.joining());
        String event = components.stream().filter(component -> component.kind.equals("VEVENT"))
                .toList().get(eventIndex).text;
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                + zones + event + "END:VCALENDAR\r\n";
    }

    /**
     * Describes a boundary in a series: its start, how many rule occurrences lie before it, which
     * overrides fall before or after, and how each RDATE and EXDATE token divides. The boundary
     * must be an override's original start or an occurrence the rules generate when EXDATE is
     * ignored.
     */
    public static OriginalSeriesBoundary originalSeriesBoundary(String input, DocumentComponent identity,
            String recurrenceId, String recurrenceZone) throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int masterIndex = identities.indexOf(identity);
        if (masterIndex < 0 || !identity.recurrenceId().isEmpty() || recurrenceId == null) {
            throw invalid();
        }
        List<Component> components = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
        List<FileEvent> parsed = readCalendarObject(components);
        FileEvent master = parsed.get(masterIndex);
        boolean allDay = master.event.isAllDay();
        if ((master.event.getRecurrenceRule().isBlank()
                && master.recurrenceProperties.isBlank())
                || (allDay ? !recurrenceId.matches("[0-9]{8}")
                : !recurrenceId.matches("[0-9]{8}T[0-9]{6}Z?"))) {
            throw invalid();
        }
        ZoneId zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        ZoneId boundaryZone = allDay || recurrenceZone == null || recurrenceZone.isBlank()
                ? zone : CalendarTimeZones.resolve(recurrenceZone);
        long start = CalDavEventReader.parseCalendarInstant(recurrenceId, boundaryZone)
                .orElseThrow(CalendarFileCodec::invalid).toEpochMilli();
        if (start < master.event.getStartEpochMillis()) {
            throw invalid();
        }
        List<PhysicalEvent> spans = physicalEvents(input);
        PhysicalEvent masterSpan = spans.get(masterIndex);
        String physicalMaster = input.substring(masterSpan.start, masterSpan.end);
        String zones = components.stream().filter(component -> component.kind.equals("VTIMEZONE"))
                .map(Component::text).collect(Collectors.joining());
        String positive = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                + zones + withoutEventProperties(
                        ICalendarInvitationParser.unfold(physicalMaster), Set.of("EXDATE"))
                + "END:VCALENDAR\r\n";

        ArrayList<DocumentComponent> before = new ArrayList<>();
        ArrayList<DocumentComponent> after = new ArrayList<>();
        boolean explicit = false;
        for (int i = 0; i < identities.size(); i++) {
            DocumentComponent key = identities.get(i);
            if (!key.uid().equals(identity.uid()) || key.recurrenceId().isEmpty()) {
                continue;
            }
            CalendarEventInfo event = parsed.get(i).event;
            // Recurrence ids were normalized to a date or UTC by readCalendarObject, so parsing
            // them in the master zone gives their instant.
            long original = CalDavEventReader
                    .parseCalendarInstant(event.getRecurrenceId(), zone)
                    .orElseThrow(CalendarFileCodec::invalid).toEpochMilli();
            (original < start ? before : after).add(key);
            if (original == start) {
                explicit = true;
            }
        }
        if (!explicit && CalDavEventReader.expandLocal(master.event, positive, List.of(),
                start, Math.addExact(start, 1)).stream()
                .noneMatch(event -> event.getStartEpochMillis() == start)) {
            throw invalid();
        }
        // The reader must be able to expand the rule up to the boundary, otherwise the rule is
        // reported as unsupported.
        if (!CalDavEventReader.canExpandRuleBefore(master.event, start)) {
            throw unsupportedRecurrence();
        }
        // An empty recurrence string drops RDATE and EXDATE, so the count covers only starts the
        // rule generates between the master start and the boundary.
        int generated = CalDavEventReader.expandLocal(master.event, "", List.of(),
                master.event.getStartEpochMillis(), start).size();

        ArrayList<OriginalSeriesDatePartition> properties = new ArrayList<>();
        for (PhysicalProperty property : physicalProperties(physicalMaster)) {
            if (property.depth != 1
                    || !Set.of("RDATE", "EXDATE").contains(property.name.toUpperCase(Locale.ROOT))) {
                continue;
            }
            String name = property.name.toUpperCase(Locale.ROOT);
            ArrayList<String> earlier = new ArrayList<>();
            ArrayList<String> later = new ArrayList<>();
            // Each token is parsed on its own with its property's header; tokens starting before
            // the boundary go to the earlier list and the rest to the later list, and the raw
            // property text is kept for rewriting.
            for (String token : property.value.split(",", -1)) {
                Map<Long, Long> dates = CalDavEventReader.recurrenceDates(
                        "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                                + zones + "BEGIN:VEVENT\r\n" + property.header + ":" + token
                                + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n",
                        name, zone, true);
                if (dates.size() != 1) {
                    throw invalid();
                }
                (dates.keySet().iterator().next() < start ? earlier : later).add(token);
            }
            properties.add(new OriginalSeriesDatePartition(name, property.header,
                    physicalMaster.substring(property.start, property.end),
                    List.copyOf(earlier), List.copyOf(later)));
        }
        return new OriginalSeriesBoundary(start, generated, List.copyOf(before),
                List.copyOf(after), List.copyOf(properties));
    }

    public static String restoreOriginalOccurrence(String input, DocumentComponent identity,
            String recurrenceId, String recurrenceZone) throws Exception {
        // The exclude call serves only as a check, with its result discarded: the occurrence must
        // be one the rules generate and have no conflicting overrides.
        excludeOriginalOccurrence(input, identity, recurrenceId, recurrenceZone, true);
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        FileEvent master = readCalendarObject(calendarComponents(input.startsWith("\ufeff")
                ? input.substring(1) : input)).get(index);
        boolean allDay = master.event.isAllDay();
        ZoneId masterZone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        ZoneId targetZone = allDay || recurrenceZone.isBlank()
                ? masterZone : CalendarTimeZones.resolve(recurrenceZone);
        long target = CalDavEventReader.parseCalendarInstant(recurrenceId, targetZone)
                .orElseThrow(CalendarFileCodec::invalid).toEpochMilli();
        PhysicalEvent span = physicalEvents(input).get(index);
        String component = input.substring(span.start, span.end);
        List<PhysicalProperty> properties = physicalProperties(component);
        for (int i = properties.size() - 1; i >= 0; i--) {
            PhysicalProperty property = properties.get(i);
            if (property.depth != 1 || !property.name.equalsIgnoreCase("EXDATE")) {
                continue;
            }
            String timeZone = ICalendarInvitationParser.parameter(property.header, "TZID");
            // A token's zone comes from its property's TZID, resolved against the document, or
            // from the master zone.
            ZoneId zone = timeZone.isBlank() ? masterZone
                    : ICalendarInvitationParser.zone(timeZone, input);
            String type = ICalendarInvitationParser.parameter(property.header, "VALUE");
            ArrayList<String> remaining = new ArrayList<>();
            boolean changed = false;
            for (String token : property.value.split(",", -1)) {
                // DATE tokens appear only in all-day masters and date-time tokens only in timed
                // ones; a mix is refused.
                if (allDay != token.matches("[0-9]{8}")) {
                    throw invalid();
                }
                Map<Long, Long> dates = CalDavEventReader.recurrenceDates(
                        "EXDATE" + (type.isBlank() ? "" : ";VALUE=" + type) + ":" + token,
                        "EXDATE", zone, true);
                if (dates.size() != 1) {
                    throw invalid();
                }
                // All-day tokens match by text; timed tokens match when their parsed start equals
                // the target instant, so the same moment written with another zone is found too.
                if (allDay ? token.equals(recurrenceId) : dates.containsKey(target)) {
                    changed = true;
                } else {
                    remaining.add(token);
                }
            }
            if (changed) {
                // A property whose last token is removed disappears entirely; otherwise it is
                // refolded with its original line ending.
                String replacement = remaining.isEmpty() ? ""
                        : fold(new StringBuilder(property.header + ":"
                        + String.join(",", remaining) + "\r\n"));
                if (!replacement.isEmpty() && !property.ending.equals("\r\n")) {
                    replacement = replacement.replace("\r\n", property.ending);
                }
                component = component.substring(0, property.start) + replacement
                        + component.substring(property.end);
            }
        }
        String result = input.substring(0, span.start) + component + input.substring(span.end);
        if (!originalDocumentComponents(result).equals(identities)) {
            throw invalid();
        }
        return result;
    }

    /**
     * Marks one component cancelled. The stored sequence must equal expectedSequence, the
     * cancellation sequence may not be lower, and its stamp must be a UTC date-time.
     */
    public static String cancelOriginalComponent(String input, DocumentComponent identity,
            int expectedSequence, Cancellation cancellation) throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        if (index < 0 || cancellation.sequence < expectedSequence
                || !cancellation.stamp.matches("[0-9]{8}T[0-9]{6}Z")) {
            throw invalid();
        }
        List<Component> components = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
        FileEvent event = readCalendarObject(components).get(index);
        if (event.event.getSequence() != expectedSequence) {
            throw invalid();
        }
        PhysicalEvent span = physicalEvents(input).get(index);
        String component = cancellationFields(input.substring(span.start, span.end), cancellation);
        String result = input.substring(0, span.start) + component + input.substring(span.end);
        if (!originalDocumentComponents(result).equals(identities)) {
            throw invalid();
        }
        return result;
    }

    /**
     * Rewrites an event as cancelled: its STATUS becomes CANCELLED under the original header, a
     * marker of "sequence/stamp" is written (for example "4/" with an empty stamp), and earlier
     * cancellation comments are replaced by one new comment right after BEGIN:VEVENT.
     */
    private static String cancellationFields(String raw, Cancellation cancellation) {
        if (cancellation.sequence < 0 || (!cancellation.stamp.isEmpty()
                && !cancellation.stamp.matches("[0-9]{8}T[0-9]{6}Z"))) {
            throw invalid();
        }
        String status = topLevelProperty(ICalendarInvitationParser.unfold(raw), "STATUS");
        // Keeping the old header preserves STATUS parameters, for example
        // "STATUS;X-A=1:CANCELLED".
        String statusName = status == null ? "STATUS"
                : status.substring(0, ICalendarInvitationParser.valueSeparator(status));
        String withoutStatus = withoutEventProperties(ICalendarInvitationParser.unfold(raw),
                Set.of("STATUS", "X-MORGA-CANCEL"));
        StringBuilder result = new StringBuilder();
        int depth = 0;
        for (String line : withoutStatus.split("\r\n")) {
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                ++depth;
            }
            int separator = ICalendarInvitationParser.valueSeparator(line);
            // A top-level COMMENT is owned when its cancellation parameter is TRUE; those lines
            // are dropped so repeated cancellations leave a single comment.
            boolean owned = depth == 1 && separator > 0
                    && line.substring(0, separator).split(";", 2)[0].equalsIgnoreCase("COMMENT")
                    && ICalendarInvitationParser.parameter(line.substring(0, separator),
                    "X-MORGA-CANCELLATION").equalsIgnoreCase("TRUE");
            if (!owned) {
                result.append(line).append("\r\n");
            }
            if (depth == 1 && line.equalsIgnoreCase("BEGIN:VEVENT")) {
                result.append("COMMENT;X-MORGA-CANCELLATION=TRUE:")
                        .append(originalExportText(cancellation.comment)).append("\r\n");
            }
            if (line.regionMatches(true, 0, "END:", 0, 4)) {
                --depth;
            }
        }
        return fold(new StringBuilder(appendEventProperties(result.toString(),
                statusName + ":CANCELLED\r\nX-MORGA-CANCEL:" + cancellation.sequence + "/"
                        + cancellation.stamp + "\r\n")));
    }

    /**
     * Joins selected events from many parts into calendar files. Parts are grouped with union-find
     * when they share a document id or a selected UID within the same zone context, each group is
     * exported under its zone, and groups are joined with CRLF with the byte-order mark dropped
     * from all but the first.
     */
    public static RawExport exportOriginalDocuments(List<OriginalExportPart> parts) throws Exception {
        if (parts.isEmpty()) {
            return new RawExport("", 0);
        }
        int[] parent = new int[parts.size()];
        LinkedHashMap<List<String>, Integer> documents = new LinkedHashMap<>();
        LinkedHashMap<List<String>, Integer> uids = new LinkedHashMap<>();
        HashMap<OriginalExportPart, ZoneId> contexts = new HashMap<>();
        for (int i = 0; i < parts.size(); i++) {
            parent[i] = i;
            OriginalExportPart part = parts.get(i);
            if (part.documentId == null || part.documentId.isBlank()) {
                throw invalid();
            }
            // An empty interpretation zone means the current context zone, which is part of both
            // keys.
            ZoneId context = part.interpretationTimeZone.isEmpty()
                    ? CalendarParsingContext.zone()
                    : requireDefaultTimeZone(part.interpretationTimeZone);
            contexts.put(part, context);
            Integer previous = documents.putIfAbsent(
                    List.of(part.documentId, context.getId()), i);
            if (previous != null) {
                // Merging roots joins this part's group with the earlier part's group.
                parent[exportRoot(parent, i)] = exportRoot(parent, previous);
            }
            for (OriginalExportSelection selection : part.selected) {
                // A selection exported as standalone is keyed by its new UID, so it does not pull
                // in the group of its old family.
                previous = uids.putIfAbsent(List.of(selection.standaloneUid.isEmpty()
                        ? selection.component.uid() : selection.standaloneUid,
                        context.getId()), i);
                if (previous != null) {
                    parent[exportRoot(parent, i)] = exportRoot(parent, previous);
                }
            }
        }
        LinkedHashMap<Integer, List<OriginalExportPart>> groups = new LinkedHashMap<>();
        for (int i = 0; i < parts.size(); i++) {
            groups.computeIfAbsent(exportRoot(parent, i), unused -> new ArrayList<>())
                    .add(parts.get(i));
        }
        StringBuilder result = new StringBuilder();
        int count = 0;
        for (List<OriginalExportPart> group : groups.values()) {
            // Each group's parts were grouped under one zone, so the first part's context fits the
            // whole group.
            RawExport exported = CalendarParsingContext.with(contexts.get(group.get(0)),
                    () -> exportOriginalGroup(group));
            String text = exported.icalendar;
            if (result.length() > 0) {
                result.append("\r\n");
                if (text.startsWith("\uFEFF")) {
                    text = text.substring(1);
                }
            }
            result.append(text);
            count += exported.eventCount;
        }
        return new RawExport(result.toString(), count);
    }

    // Union-find root lookup with path halving.
    private static int exportRoot(int[] parents, int index) {
        // Example: parents [0,0,1,2] and index 3: parents[3] becomes 1 and the walk moves to 1,
        // then parents[1] stays 0 and the walk ends at root 0.
        while (parents[index] != index) {
            parents[index] = parents[parents[index]];
            index = parents[index];
        }
        return index;
    }

    /**
     * Rebuilds one calendar file from the selected events of several original or generated exports,
     * keeping the template's own text and adding missing time zones and events before END:VCALENDAR.
     */
    private static RawExport exportOriginalGroup(List<OriginalExportPart> group)
            throws Exception {
        // The first original part is the template whose calendar text and own events frame the
        // output; only when all are generated is the first part used.
        OriginalExportPart template = group.stream()
                .filter(part -> !part.generated()).findFirst().orElse(group.get(0));
        String exportMetadata = null;
        LinkedHashMap<DocumentComponent, String> selected = new LinkedHashMap<>();
        LinkedHashMap<String, String> timezones = new LinkedHashMap<>();
        LinkedHashMap<String, String> timezoneSignatures = new LinkedHashMap<>();
        for (OriginalExportPart part : group) {
            List<DocumentComponent> components = part.generated()
                    ? generatedExportComponents(part.text())
                    : originalContainerComponents(part.text());
            List<PhysicalEvent> physical = physicalEvents(part.text());
            // Raw spans and identities must count alike so the same index pairs them.
            if (physical.size() != components.size()) {
                throw invalid();
            }
            HashMap<DocumentComponent, PhysicalEvent> physicalByComponent =
                    new HashMap<>();
            for (int i = 0; i < components.size(); i++) {
                physicalByComponent.put(components.get(i), physical.get(i));
            }
            if (!part.generated()) {
                // Calendar-level text of every original part must agree, otherwise the files
                // cannot share one container.
                String candidate = originalExportMetadata(part.text());
                if ((exportMetadata != null) && !exportMetadata.equals(candidate)) {
                    throw new IllegalArgumentException("Die Originalfassungen enthalten"
                            + " widersprüchliche Kalenderdaten. Bitte zuerst den"
                            + " Kalenderkonflikt auflösen.");
                }
                exportMetadata = candidate;
            }
            for (PhysicalComponent component : physicalComponents(part.text())) {
                if (!"VTIMEZONE".equals(component.kind())) {
                    continue;
                }
                String raw = part.text().substring(component.start(), component.end());
                String unfolded = ICalendarInvitationParser.unfold(raw);
                String id = timezoneId(unfolded);
                // Zones are compared unfolded, so a definition folded differently still matches;
                // the raw text of the first one seen is kept.
                String previous = timezoneSignatures.putIfAbsent(id, unfolded);
                if ((previous != null) && !previous.equals(unfolded)) {
                    throw new IllegalArgumentException("Die Originalfassungen enthalten"
                            + " widersprüchliche Zeitzonen. Bitte zuerst den"
                            + " Kalenderkonflikt auflösen.");
                }
                timezones.putIfAbsent(id, raw);
            }
            for (OriginalExportSelection selection : part.selected()) {
                PhysicalEvent event = physicalByComponent.get(selection.component());
                // A selection must exist in its part and may be chosen only once in the group.
                if ((event == null) || selected.containsKey(selection.component())) {
                    throw invalid();
                }
                String event_text = part.text().substring(event.start(), event.end());
                if (!selection.standaloneUid().isEmpty()
                        || (selection.cancellation() != null)) {
                    event_text = ICalendarInvitationParser.unfold(event_text);
                    if (!selection.standaloneUid().isEmpty()) {
                        // A standalone copy loses its UID, recurrence id and recurrence rules and
                        // gets the new UID, turning it into a single event.
                        event_text = appendEventProperties(withoutEventProperties(event_text,
                                Set.of("UID", "RECURRENCE-ID", "RRULE", "RDATE", "EXRULE", "EXDATE")),
                                "UID:" + originalExportText(selection.standaloneUid()) + "\r\n");
                    }
                    if (selection.cancellation() != null) {
                        event_text = cancellationFields(event_text,
                                selection.cancellation());
                    }
                    event_text = fold(new StringBuilder(event_text));
                }
                selected.put(selection.component(), event_text);
            }
        }
        int eventCount = selected.size();
        List<DocumentComponent> newComponents = template.generated()
                ? generatedExportComponents(template.text())
                : originalContainerComponents(template.text());
        List<PhysicalEvent> physical = physicalEvents(template.text());
        StringBuilder result = new StringBuilder();
        int base = 0;
        for (int i = 0; i < physical.size(); i++) {
            PhysicalEvent event = physical.get(i);
            // Template events stay in their place only when selected; unselected template events
            // are dropped, and removing each key leaves only events from other parts.
            String event_text = selected.remove(newComponents.get(i));
            result.append(template.text(), base, event.start());
            if (event_text != null) {
                result.append(event_text);
            }
            base = event.end();
        }
        String text = result.append(template.text(),base,template.text().length()).toString();
        HashSet<String> knownTimezones = new HashSet<>();
        for (PhysicalComponent component : physicalComponents(text)) {
            if ("VTIMEZONE".equals(component.kind())) {
                knownTimezones.add(timezoneId(ICalendarInvitationParser.unfold(
                        text.substring(component.start(), component.end()))));
            }
        }
        StringBuilder additionalComponents = new StringBuilder();
        for (Map.Entry<String, String> timezone : timezones.entrySet()) {
            if (knownTimezones.add(timezone.getKey())) {
                additionalComponents.append(timezone.getValue());
            }
        }
        selected.values().forEach(additionalComponents::append);
        Matcher containerEnd = Pattern.compile(
                "(?im)^END:VCALENDAR\\r?$").matcher(text);
        if (!containerEnd.find()) {
            throw invalid();
        }
        // Missing zones and the remaining selected events are inserted before the first
        // END:VCALENDAR line.
        text = text.substring(0,containerEnd.start()) + additionalComponents
                + text.substring(containerEnd.start());
        List<Component> calendar = calendarComponents(text.startsWith("\uFEFF")
                ? text.substring(1) : text);
        if (eventCount > 0) {
            // The joined calendar must read back as exactly the selected events, and no two may
            // share UID and recurrence id.
            List<FileEvent> events = readCalendarObject(calendar);
            if (events.size() != eventCount) {
                throw invalid();
            }
            HashSet<List<String>> identities = new HashSet<>();
            for (FileEvent event : events) {
                if (!identities.add(List.of(event.event().getUid(),
                        event.event().getRecurrenceId()))) {
                    throw invalid();
                }
            }
        }
        return new RawExport(text, eventCount);
    }

    /** Everything of the calendar except events and time zones, unfolded and without blank lines. */
    private static String originalExportMetadata(String text) {
        // Calendar-level text used to compare parts: the text around events and time zones,
        // unfolded, without blank lines and joined by CRLF.
        StringBuilder metadata = new StringBuilder();
        List<PhysicalComponent> parts = physicalComponents(text);
        int base = 0;
        for (PhysicalComponent part : parts) {
            if (!"VEVENT".equals(part.kind())
                    && !"VTIMEZONE".equals(part.kind())) {
                continue;
            }
            metadata.append(text, base, part.start());
            base = part.end();
        }
        metadata.append(text,base,text.length());
        String result = metadata.toString();
        if (result.startsWith("\uFEFF")) {
            result = result.substring(1);
        }
        return ICalendarInvitationParser.unfold(result).lines()
                .filter(line -> !line.isBlank())
                .collect(Collectors.joining("\r\n"));
    }

    /**
     * Escapes a TEXT value: backslashes first so later escapes are not doubled, then every line
     * break becomes "\n", and ';' and ',' get a backslash; "a;b" becomes "a\;b".
     */
    private static String originalExportText(String value) {
        return value.replace("\\", "\\\\").replace("\r\n", "\n")
                .replace('\r', '\n').replace("\n", "\\n").replace(";", "\\;")
                .replace(",", "\\,");
    }

    /**
     * Spans of top-level VEVENTs only, in document order.
     */
    private static List<PhysicalEvent> physicalEvents(String input) {
        return physicalComponents(input).stream()
                .filter(component -> "VEVENT".equals(component.kind()))
                .map(component -> new PhysicalEvent(component.start(), component.end())).toList();
    }

    /** Character ranges of the direct children of the calendar, including their line breaks. */
    private static List<PhysicalComponent> physicalComponents(String input) {
        ArrayList<PhysicalComponent> result = new ArrayList<>();
        // Raw scan with depth counting; a span starts at a BEGIN seen at depth 1 and ends after
        // the line break of the END that returns to depth 1, so nested alarms stay inside.
        int offset = 0,eventStart = -1,depth = 0;
        String eventKind = null;
        while (offset < input.length()) {
            int end = offset;
            while ((end < input.length())
                    && (input.charAt(end) != '\r')
                    && (input.charAt(end) != '\n')) {
                end++;
            }
            int next = end;
            if (next < input.length()) {
                next++;
                if ((input.charAt(end) == '\r') && (next < input.length())
                        && (input.charAt(next) == '\n')) {
                    next++;
                }
            }
            String line = input.substring(offset,end);
            // A byte-order mark before the first line is ignored when reading BEGIN or END, but
            // offsets still count it.
            if ((offset == 0) && line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            // Continuation lines cannot start BEGIN or END.
            if (!line.startsWith(" ") && !line.startsWith("\t")) {
                String upper = line.toUpperCase(Locale.ROOT);
                if (upper.startsWith("BEGIN:")) {
                    if (depth == 1) {
                        eventStart = offset;
                        eventKind = upper.substring(6);
                    }
                    depth++;
                } else if (upper.startsWith("END:")) {
                    if (depth == 2) {
                        if (eventStart < 0) {
                            throw invalid();
                        }
                        result.add(new PhysicalComponent(eventKind, eventStart, next));
                        eventStart = -1;
                    }
                    depth--;
                }
            }
            offset = next;
        }
        return result;
    }

    /** Inserts the generated time zones the event refers to but the calendar lacks before the first event. */
    private static String addRequiredTimezones(String input, String event,
                                               Map<String, String> zones) {
        // Zones referred to by any TZID parameter in the event are required; existing ones are
        // taken from the calendar.
        String text = input.startsWith("\uFEFF") ? input.substring(1) : input;
        Set<String> present = calendarComponents(text).stream()
                .filter(component -> "VTIMEZONE".equals(component.kind()))
                .map(component -> timezoneId(component.text())).collect(Collectors.toSet());
        HashSet<String> required = new HashSet<>();
        for (String line : ICalendarInvitationParser.unfold(event).split("\r\n")) {
            int separator = ICalendarInvitationParser.valueSeparator(line);
            if (separator > 0) {
                String id = ICalendarInvitationParser.parameter(line.substring(0,separator), "TZID");
                if (!id.isBlank()) {
                    required.add(id);
                }
            }
        }
        StringBuilder additions = new StringBuilder();
        for (Map.Entry<String, String> zone : zones.entrySet()) {
            // present.add keeps each zone from being added twice even if the map lists it again.
            if (required.contains(zone.getKey()) && present.add(zone.getKey())) {
                additions.append(fold(new StringBuilder(zone.getValue())));
            }
        }
        if (additions.length() == 0) {
            return input;
        }
        // Added zones go before the first VEVENT in the raw text, which keeps any byte-order mark
        // at the start.
        int start = physicalEvents(input).get(0).start();
        return input.substring(0,start) + additions + input.substring(start);
    }

    /**
     * Start and end as TZID properties in the event zone, registering that zone; all-day events
     * and zones fixed at UTC give an empty map so the writer's own output stands.
     */
    private static Map<String, List<String>> originalEditDates(CalendarEventPayload event,
                                                               Map<String, String> zones) {
        LinkedHashMap<String, List<String>> result = new LinkedHashMap<>();
        if (event.isAllDay()) {
            return result;
        }
        ZoneId zone = eventZone(event);
        ZoneOffset offset = zone.getRules().getOffset(Instant.EPOCH);
        if (zone.getRules().isFixedOffset() && offset.equals(ZoneOffset.UTC)) {
            return result;
        }
        String id = registerTimeZone(zone,zones);
        result.put("DTSTART",List.of("DTSTART;TZID=" + id + ':'
                + LOCAL.format(Instant.ofEpochMilli(event.getStartEpochMillis()).atZone(zone))));
        result.put("DTEND",List.of("DTEND;TZID=" + id + ':'
                + LOCAL.format(Instant.ofEpochMilli(event.getEndEpochMillis()).atZone(zone))));
        return result;
    }

    /**
     * Applies only the properties that differ between the old and the edited event to the original
     * component text, keeping the original's parameters where possible.
     */
    private static ComponentEdit editComponentFields(String zones, String component,
                                            CalendarEventInfo original,
                                            CalendarEventPayload edited,
                                            boolean timeZoneVisible)
            throws Exception {
        // The old event is turned back into a payload so both old and new pass through the same
        // writer, and only fields whose composed lines differ count as changed.
        CalendarEventPayload before = new CalendarEventPayload(original.getUid(),
                original.getTitle(), original.getDescription(), original.getLocation(),
                original.getStartEpochMillis(), original.getEndEpochMillis(),
                original.getTimeZoneId(), original.getOrganizer(), original.getAttendees(),
                original.getOptionalAttendees(), original.getAttendeeStatuses(),
                original.getSequence(), original.getRecurrenceRule(),
                original.getReminderMinutes(), original.getAttachments(), "", "",
                original.isAllDay(), original.getShowAs(), original.getBufferBeforeMinutes(),
                original.getBufferAfterMinutes());
        CalDavEventWriter writer = new CalDavEventWriter();
        String beforeEvent = writer.compose(before,"");
        String afterEvent = writer.compose(edited,"");
        Map<String, List<String>> beforeFields = eventFields(beforeEvent);
        Map<String, List<String>> afterFields = eventFields(afterEvent);
        // A pinned edit time forces a new DTSTAMP even when nothing else changed.
        if (ORIGINAL_EDIT_TIME.get() != null) {
            afterFields.put("DTSTAMP",List.of("DTSTAMP:"
                    + UTC.format(originalEditNow())));
        }
        LinkedHashMap<String, String> generatedZones = new LinkedHashMap<>();
        // When the zone stays the same, DTSTART and DTEND are rewritten in the stored style: UTC,
        // floating or the same TZID, resolved through fixed offsets so local times keep meaning.
        if (timeZoneVisible && !before.isAllDay() && !edited.isAllDay()
                && before.getTimeZoneId().equals(edited.getTimeZoneId())) {
            Map<String, String> zoneOffsets = fixedTimezoneOffsets(zones);
            String oldStart = topLevelProperty(component,"DTSTART");
            String oldEnd = topLevelProperty(component,"DTEND");
            for (String name : List.of("DTSTART","DTEND")) {
                // DTEND falls back to DTSTART as its template when the event stores a DURATION
                // instead.
                String template = "DTEND".equals(name) && (oldEnd != null) ? oldEnd
                        : oldStart;
                int separator = ICalendarInvitationParser.valueSeparator(template);
                String id = ICalendarInvitationParser.parameter(template.substring(0,separator), "TZID");
                ZoneId timeZone = id.isBlank() ? eventZone(before)
                        : CalendarTimeZones.resolve(zoneOffsets.getOrDefault(id,id));
                long oldTime = "DTSTART".equals(name) ? before.getStartEpochMillis()
                        : before.getEndEpochMillis();
                long newTime = "DTSTART".equals(name) ? edited.getStartEpochMillis()
                        : edited.getEndEpochMillis();
                beforeFields.put(name,List.of(propertyAt(name,template,oldTime,timeZone,before.isAllDay())));
                afterFields.put(name,List.of(propertyAt(name,template,newTime,timeZone,edited.isAllDay())));
            }
        } else if (timeZoneVisible) {
            // When the zone changed or an event is all-day, dates come from originalEditDates, and
            // a new zone definition may be generated.
            beforeFields.putAll(originalEditDates(before,new LinkedHashMap<>()));
            afterFields.putAll(originalEditDates(edited,generatedZones));
        }
        Map<String, List<String>> originalFields = eventFields(component);
        HashSet<String> changed = new HashSet<>();
        for (String name : afterFields.keySet()) {
            if (!afterFields.get(name).equals(beforeFields.get(name))) {
                changed.add(name);
            }
        }
        for (String name : beforeFields.keySet()) {
            if (!beforeFields.get(name).equals(afterFields.get(name))) {
                changed.add(name);
            }
        }
        // BEGIN, END and UID are never rewritten; DTSTAMP, SEQUENCE and LAST-MODIFIED always are.
        changed.removeAll(Set.of("BEGIN","END","UID"));
        changed.addAll(Set.of("DTSTAMP","SEQUENCE","LAST-MODIFIED"));
        if (changed.contains("DTSTART") || changed.contains("DTEND")) {
            // A date change rewrites DTSTART, DTEND and DURATION together, so no old DURATION
            // remains beside a new DTEND.
            changed.addAll(Set.of("DTSTART","DTEND","DURATION"));
        }
        String oldStatus = propertyValue(topLevelProperty(component,"STATUS"));
        // A stored STATUS other than TENTATIVE, such as CANCELLED, is left alone.
        if (!oldStatus.isBlank() && !oldStatus.equalsIgnoreCase("TENTATIVE")) {
            changed.remove("STATUS");
        }
        StringBuilder newProperties = new StringBuilder();
        // Sorting the changed names gives a stable property order in the output.
        for (String name : changed.stream().sorted().toList()) {
            if ("LAST-MODIFIED".equals(name)) {
                // LAST-MODIFIED takes the new DTSTAMP value and keeps its own old parameters.
                newProperties.append(mergePropertyParameters(topLevelProperty(component,name),
                        "LAST-MODIFIED:" + propertyValue(afterFields.get("DTSTAMP").get(0)),
                        Set.of())).append("\r\n");
                continue;
            }
            for (String value : afterFields.getOrDefault(name, List.of())) {
                List<String> oldValues = originalFields.getOrDefault(name, List.of());
                String mergeTemplate = oldValues.isEmpty() ? null : oldValues.get(0);
                if ((mergeTemplate == null) && (name.equals("DTEND") || name.equals("DURATION"))) {
                    List<String> alternative = originalFields.getOrDefault(
                            name.equals("DTEND") ? "DURATION" : "DTEND", List.of());
                    if (!alternative.isEmpty()) {
                        mergeTemplate = alternative.get(0);
                    }
                }
                // For multi-valued properties the template is the old line with the same value, so
                // each attendee or attachment keeps its own parameters.
                if ("ATTENDEE".equals(name) || "ORGANIZER".equals(name) || "ATTACH".equals(name)) {
                    mergeTemplate = oldValues.stream()
                            .filter(old -> propertyValue(old).equalsIgnoreCase(propertyValue(value)))
                            .findFirst().orElse(null);
                }
                Set<String> ownedParameters;
                switch (name) {
                    case "DTSTART", "DTEND", "DURATION" ->
                            ownedParameters = Set.of("TZID", "VALUE");
                    case "ATTENDEE" -> ownedParameters = Set.of("ROLE", "PARTSTAT");
                    case "ATTACH" -> ownedParameters = Set.of("ENCODING", "VALUE", "FMTTYPE",
                            "FILENAME");
                    case "X-MORGA-BUFFER-BEFORE",
                            "X-MORGA-BUFFER-AFTER" -> ownedParameters = Set.of("VALUE");
                    default -> ownedParameters = Set.of();
                }
                // An attendee that is unchanged keeps its original line verbatim.
                if ("ATTENDEE".equals(name) && (mergeTemplate != null)
                        && beforeFields.getOrDefault(name, List.of()).contains(value)) {
                    newProperties.append(mergeTemplate).append("\r\n");
                } else {
                    newProperties.append(mergePropertyParameters(mergeTemplate, value,
                            ownedParameters)).append("\r\n");
                }
            }
            if ("ATTACH".equals(name)) {
                List<String> represented = original.getAttachments().stream()
                        .map(CalendarAttachmentData::getBase64Data).toList();
                // Old ATTACH lines whose value matches no base64 data of the stored event are
                // kept, since the payload does not carry them.
                for (String old : originalFields.getOrDefault(name, List.of())) {
                    if (!represented.contains(propertyValue(old))) {
                        newProperties.append(old).append("\r\n");
                    }
                }
            }
        }
        String updated = appendEventProperties(withoutEventProperties(component,changed),
                newProperties.toString());
        // Alarms are only touched when the reminder changed. Each one is parsed alone with the
        // event to see whether it yields a reminder; those that do are removed, and the last one
        // matching the old minutes, or else the first, is reused with a new TRIGGER.
        if (!Objects.equals(original.getReminderMinutes(), edited.getReminderMinutes())) {
            List<String> alarms = eventAlarms(component);
            String preferred = null,event = component;
            for (String alarm : alarms) {
                event = event.replace(alarm,"");
            }
            for (String alarm : alarms) {
                CalendarInvitation single = ICalendarInvitationParser.parse("BEGIN:VCALENDAR\r\n"
                        + "VERSION:2.0\r\n"
                        + "PRODID:-//MOrga//Calendar//DE\r\n"
                        + zones
                        + appendEventProperties(event,alarm) + "END:VCALENDAR\r\n");
                if (single.getReminderMinutes() == null) {
                    continue;
                }
                if ((preferred == null) || Objects.equals(single.getReminderMinutes(),
                        original.getReminderMinutes())) {
                    preferred = alarm;
                }
                updated = updated.replace(alarm, "");
            }
            if (edited.getReminderMinutes() != null) {
                // With no alarm to reuse, the alarms composed for the new event are appended.
                if (preferred == null) {
                    updated = appendEventProperties(updated,
                            String.join("", eventAlarms(afterEvent)));
                } else {
                    String alarm = withoutEventProperties(preferred,Set.of("TRIGGER"));
                    int end = alarm.toUpperCase(Locale.ROOT).lastIndexOf("END:VALARM");
                    String trigger = mergePropertyParameters(topLevelProperty(preferred,"TRIGGER"),
                            "TRIGGER:-PT" + Math.max(0,edited.getReminderMinutes()) + "M",
                            Set.of());
                    String alarm_text = new StringBuilder(alarm)
                            .insert(end,trigger + "\r\n").toString();
                    updated = appendEventProperties(updated, alarm_text);
                }
            }
        }
        return new ComponentEdit(updated, generatedZones);
    }

    /** Top-level properties of the first VEVENT by upper-case name, skipping nested components. */
    private static Map<String, List<String>> eventFields(String event) {
        LinkedHashMap<String, List<String>> fields = new LinkedHashMap<>();
        int alarmDepth = 0;
        // Reading begins at the first BEGIN:VEVENT and stops at its END; lines of nested
        // components are skipped, and each raw line is kept under its upper-cased name.
        for (String line : ICalendarInvitationParser.unfold(event).split("\r\n")) {
            if (line.equalsIgnoreCase("BEGIN:VEVENT")) {
                alarmDepth = 1;
                continue;
            }
            if (alarmDepth == 0) {
                continue;
            }
            if (line.regionMatches(true,0,"BEGIN:",0,6)) {
                alarmDepth++;
                continue;
            }
            if (line.regionMatches(true,0,"END:",0,4)) {
                if (--alarmDepth == 0) {
                    break;
                }
                continue;
            }
            if (alarmDepth != 1) {
                continue;
            }
            String name = line.split("[;:]", 2)[0].toUpperCase(Locale.ROOT);
            fields.computeIfAbsent(name,ignored -> new ArrayList<>()).add(line);
        }
        return fields;
    }

    /**
     * Value after the separator, or an empty string for a null property.
     */
    private static String propertyValue(String property) {
        return property == null ? "" : property.substring(
                ICalendarInvitationParser.valueSeparator(property) + 1);
    }

    /**
     * Keeps the existing property's parameters except the owned ones, adds the desired property's
     * parameters that are not yet present and uses the desired value.
     */
    private static String mergePropertyParameters(String existing, String desired,
                                                  Set<String> owned) {
        // With no existing line the desired line is used as it is.
        if (existing == null) {
            return desired;
        }
        List<String> parameters = propertyParameters(existing);
        List<String> desiredParameters = propertyParameters(desired);
        // Example: existing "DTSTART;TZID=A;X-P=1" with desired "DTSTART;TZID=B" and TZID owned
        // gives "DTSTART;X-P=1;TZID=B" plus the desired value; other parameters present on both
        // sides keep the existing form.
        parameters.removeIf(parameter -> owned.contains(parameter.split("=", 2)[0].toUpperCase(Locale.ROOT)));
        HashSet<String> names = new HashSet<>();
        parameters.forEach(parameter -> names.add(parameter.split("=", 2)[0].toUpperCase(Locale.ROOT)));
        for (String parameter : desiredParameters) {
            if (names.add(parameter.split("=", 2)[0].toUpperCase(Locale.ROOT))) {
                parameters.add(parameter);
            }
        }
        String desiredName = desired.substring(0,
                ICalendarInvitationParser.valueSeparator(desired)).split(";", 2)[0];
        return desiredName
                + (parameters.isEmpty() ? "" : ";" + String.join(";", parameters))
                + ":" + propertyValue(desired);
    }

    /**
     * Splits the parameters before the value separator on semicolons outside double quotes; the
     * name is skipped, so `ATTENDEE;CN="A;B";ROLE=X` gives [CN="A;B", ROLE=X].
     */
    private static List<String> propertyParameters(String line) {
        String left = line.substring(0, ICalendarInvitationParser.valueSeparator(line));
        ArrayList<String> result = new ArrayList<>();
        boolean quoted = false;
        int start = -1;
        for (int i = 0; i <= left.length(); i++) {
            char c = i == left.length() ? ';' : left.charAt(i);
            if (c == '"') quoted = !quoted;
            if (c == ';' && !quoted) {
                if (start >= 0) result.add(left.substring(start, i));
                start = i + 1;
            }
        }
        return result;
    }

    /**
     * Top-level VALARM blocks of the first VEVENT, as unfolded CRLF text with their BEGIN and END
     * lines.
     */
    private static List<String> eventAlarms(String calendar) {
        ArrayList<String> result = new ArrayList<>();
        StringBuilder alarm = null;
        int depth = 0;
        for (String line : ICalendarInvitationParser.unfold(calendar).split("\r\n")) {
            if (depth == 0) {
                if (line.equalsIgnoreCase("BEGIN:VEVENT")) depth = 1;
                continue;
            }
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                if (depth == 1 && line.equalsIgnoreCase("BEGIN:VALARM")) alarm = new StringBuilder();
                depth++;
            }
            if (alarm != null) alarm.append(line).append("\r\n");
            if (line.regionMatches(true, 0, "END:", 0, 4)) {
                if (--depth == 0) return result;
                if (depth == 1 && line.equalsIgnoreCase("END:VALARM") && alarm != null) {
                    result.add(alarm.toString());
                    alarm = null;
                }
            }
        }
        return result;
    }

    /**
     * Exactly one VCALENDAR object is accepted.
     */
    private static List<Component> calendarComponents(String input) {
        List<List<Component>> calendars = calendarObjects(input);
        if (calendars.size() != 1) throw invalid();
        return calendars.get(0);
    }

    private static List<List<Component>> calendarObjects(String input) {
        ArrayDeque<String> stack = new ArrayDeque<>();
        ArrayList<List<Component>> calendars = new ArrayList<>();
        ArrayList<Component> components = new ArrayList<>();
        StringBuilder component = new StringBuilder();
        boolean versionSeen = false;
        // Walks unfolded lines with a stack: the outermost component must be VCALENDAR, calendars
        // may not nest, VEVENT must be a direct child, and each END must match its BEGIN. Each
        // calendar needs a top-level "VERSION:2.0", and several calendars in one text are allowed.
        for (String line : ICalendarInvitationParser.unfold(input).split("\\r\\n")) {
            if (line.isBlank()) continue;
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.startsWith("BEGIN:")) {
                String kind = upper.substring(6);
                if (stack.isEmpty()) {
                    if (!kind.equals("VCALENDAR")) throw invalid();
                    versionSeen = false;
                } else if (kind.equals("VCALENDAR") || (kind.equals("VEVENT") && stack.size() != 1)) {
                    throw invalid();
                }
                if (stack.size() == 1) component.setLength(0);
                stack.push(kind);
            }
            if (stack.isEmpty()) throw invalid();
            if (stack.size() == 1 && upper.equals("VERSION:2.0")) versionSeen = true;
            // Direct children collect their unfolded lines, BEGIN and END included, with CRLF.
            if (stack.size() > 1) component.append(line).append("\r\n");
            if (!upper.startsWith("END:")) continue;
            String kind = stack.pop();
            if (!kind.equals(upper.substring(4))) throw invalid();
            if (stack.size() == 1) components.add(new Component(kind, component.toString()));
            if (stack.isEmpty()) {
                if (!versionSeen) throw invalid();
                calendars.add(List.copyOf(components));
                components.clear();
            }
        }
        if (!stack.isEmpty() || calendars.isEmpty()) throw invalid();
        return calendars;
    }

    /**
     * First top-level "TZID:" line with a non-blank value, unescaped; a TZID written with
     * parameters is not recognized, and no match is refused.
     */
    private static String timezoneId(String component) {
        int depth = 0;
        for (String line : component.split("\\r\\n")) {
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.startsWith("BEGIN:")) depth++;
            else if (upper.startsWith("END:")) depth--;
            else if (depth == 1 && upper.startsWith("TZID:")
                    && !line.substring(5).isBlank()) {
                return ICalendarInvitationParser.unescape(line.substring(5));
            }
        }
        throw invalid();
    }

    static String mergeInvitationOccurrence(String existing, String incoming) throws Exception {
        return mergeInvitationOccurrence(existing, incoming, null);
    }

    /**
     * Merges a received override into the stored series. Stored members of the same occurrence and
     * the master must agree on one organizer, and no stored sequence may be newer. When the
     * organizer differs from the invitation, a confirmation token is required, and the stored
     * ORGANIZER line then replaces the incoming one.
     */
    static String mergeInvitationOccurrence(String existing, String incoming, String confirmedOrganizerChange)
            throws Exception {
        if (confirmedOrganizerChange != null
                && !confirmedOrganizerChange.equals(organizerConfirmation(existing, incoming))) {
            throw new IllegalArgumentException(
                    "Die Einladung oder der Kalendertermin hat sich geändert. Bitte prüfe die Einladung erneut.");
        }
        List<Component> components = calendarComponents(existing);
        List<Component> newComponents = calendarComponents(incoming);
        List<Component> exceptions = newComponents.stream().filter(candidate -> candidate.kind.equals("VEVENT")).toList();
        if (exceptions.size() != 1) throw invalid();
        Component replacement = exceptions.get(0);
        CalendarInvitation invitation = ICalendarInvitationParser.parse("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n" + replacement.text
                + "END:VCALENDAR\r\n");
        if (invitation.getRecurrenceId().isBlank() || invitation.getOrganizer().isBlank()) throw invalid();
        String oldComponent = null;
        boolean matched = false;
        boolean organizerVerifiedByMaster = false;
        boolean occurrenceInheritsOrganizer = false;
        boolean foundSeries = false;
        LinkedHashMap<String, StoredOrganizer> siblingOrganizers = new LinkedHashMap<>();
        LinkedHashMap<String, StoredOrganizer> matchingOrganizers = new LinkedHashMap<>();
        String invitationZone = recurrenceZone(replacement, invitation);
        for (Component component : components) {
            if (!component.kind.equals("VEVENT")) continue;
            CalendarInvitation current = ICalendarInvitationParser.parse("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                    + component.text + "END:VCALENDAR\r\n");
            if (!current.getUid().equals(invitation.getUid())) continue;
            foundSeries = true;
            boolean sameOccurrence = CalendarMailDavService.sameRecurrence(
                    current.getRecurrenceId(), recurrenceZone(component, current), invitation.getRecurrenceId(), invitationZone);
            boolean master = current.getRecurrenceId().isBlank();
            String organizer = current.getOrganizer();
            if (!organizer.isBlank()) {
                // Organizers of the master and of the same occurrence count as matching; other
                // overrides are kept only as a fallback when nothing matched.
                LinkedHashMap<String, StoredOrganizer> organizers = sameOccurrence || master
                        ? matchingOrganizers : siblingOrganizers;
                organizers.putIfAbsent(organizer.toLowerCase(Locale.ROOT),
                        new StoredOrganizer(organizer, topLevelProperty(component.text, "ORGANIZER")));
            }
            if (!sameOccurrence && !master) continue;
            if (sameOccurrence && organizer.isBlank()) {
                occurrenceInheritsOrganizer = true;
            } else if (master && organizer.isBlank()) {
                throw invitationOrganizerMismatch();
            }
            if (master) organizerVerifiedByMaster = true;
            matched = true;
            if (current.getSequence() > invitation.getSequence()) throw new IllegalArgumentException("Im Kalender liegt bereits eine neuere Version dieses Termins.");
            if (!sameOccurrence) continue;
            if (oldComponent != null) throw invalid();
            oldComponent = component.text;
        }
        if (!foundSeries) throw new IllegalArgumentException("Die geladene CalDAV-Ressource enthält die Serie zur Einladung nicht.");
        // An override without an organizer is only accepted if the master was seen to confirm one.
        if (occurrenceInheritsOrganizer && !organizerVerifiedByMaster) throw invitationOrganizerMismatch();
        LinkedHashMap<String, StoredOrganizer> organizers = matched ? matchingOrganizers : siblingOrganizers;
        if (organizers.isEmpty()) {
            throw new IllegalArgumentException(
                    "Der Organisator der gespeicherten CalDAV-Serie lässt sich für dieses Vorkommen nicht bestätigen.");
        }
        if (organizers.size() > 1) {
            throw new IllegalArgumentException(
                    "Für die gespeicherte CalDAV-Serie gibt es mehrere abweichende Organisator-Adressen.");
        }
        StoredOrganizer storedOrganizer = organizers.values().iterator().next();
        String replacementText = replacement.text;
        if (!storedOrganizer.address.equalsIgnoreCase(invitation.getOrganizer())) {
            if (confirmedOrganizerChange == null) {
                throw new CalendarOrganizerConflict(storedOrganizer.address, invitation.getOrganizer(),
                        organizerConfirmation(existing, incoming));
            }
            if (storedOrganizer.property == null) throw invalid();
            replacementText = appendEventProperties(withoutEventProperties(replacementText, Set.of("ORGANIZER")),
                    storedOrganizer.property + "\r\n");
        }
        // The stored text is unfolded with blank lines removed so the unfolded component text
        // found earlier can be replaced by plain text.
        String stored = ICalendarInvitationParser.unfold(existing).replaceAll("(?m)^\\r\\n", "");
        if (oldComponent != null) stored = stored.replace(oldComponent, replacementText);
        HashSet<String> knownZones = new HashSet<>();
        for (Component component : components) {
            if (component.kind.equals("VTIMEZONE")) knownZones.add(timezoneId(component.text));
        }
        StringBuilder added = new StringBuilder();
        for (Component component : newComponents) {
            if (component.kind.equals("VTIMEZONE") && knownZones.add(timezoneId(component.text)))
                added.append(component.text);
        }
        // With no stored override the new one is inserted before the last END:VCALENDAR, after any
        // new zones.
        if (oldComponent == null) added.append(replacementText);
        int end = stored.toUpperCase(Locale.ROOT).lastIndexOf("END:VCALENDAR");
        return fold(new StringBuilder(stored).insert(end, added));
    }

    private static String organizerConfirmation(String existing, String incoming) throws Exception {
        // Token is the hexadecimal SHA-256 of the incoming hash followed by the existing text;
        // digest() resets the instance, so the second call covers only those two inputs.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] incomingHash = digest.digest(incoming.getBytes(StandardCharsets.UTF_8));
        digest.update(incomingHash);
        return new BigInteger(1, digest.digest(existing.getBytes(StandardCharsets.UTF_8))).toString(16);
    }

    /**
     * The RECURRENCE-ID's TZID, or the event zone when it has none.
     */
    private static String recurrenceZone(Component component, CalendarInvitation event) {
        String property = topLevelProperty(component.text, "RECURRENCE-ID");
        if (property == null) return event.getTimeZoneId();
        int separator = ICalendarInvitationParser.valueSeparator(property);
        if (separator < 0) return event.getTimeZoneId();
        String zone = ICalendarInvitationParser.parameter(property.substring(0, separator), "TZID");
        return zone.isBlank() ? event.getTimeZoneId() : zone;
    }

    private static IllegalArgumentException invitationOrganizerMismatch() {
        return new IllegalArgumentException("Die Einladung stammt von einem anderen Organisator als der Kalendertermin.");
    }

    static OccurrenceEdit editOccurrence(
            String input,
            String uid,
            String recurrenceId,
            String zone,
            long expectedStart,
            long expectedEnd,
            Long newStart,
            Long newEnd
    ) throws Exception {
        // Moves or deletes one occurrence: the new start and end must both be null (delete) or
        // both set with end not before start, every event must share the UID and have no
        // attendees, exactly one master must exist, and the current start and end must equal the
        // expected values.
        if (recurrenceId.isBlank() || newStart == null != (newEnd == null)
                || newStart != null && newEnd < newStart)
            throw invalid();
        List<Component> components = calendarComponents(input).stream()
                .filter(c -> c.kind.equals("VEVENT")).toList();
        List<FileEvent> events = read(input);
        int masterIndex = -1, exceptionIndex = -1;
        for (int i = 0; i < events.size(); i++) {
            CalendarEventInfo event = events.get(i).event;
            if (!event.getUid().equals(uid) || !event.getAttendees().isEmpty()) throw invalid();
            String identity = event.getRecurrenceId();
            if (identity.isBlank()) {
                if (masterIndex >= 0) throw invalid();
                masterIndex = i;
            } else if (CalendarMailDavService.sameRecurrence(
                    identity, event.getTimeZoneId(), recurrenceId, zone)) {
                if (exceptionIndex >= 0) throw invalid();
                exceptionIndex = i;
            }
        }
        if (masterIndex < 0) throw invalid();
        FileEvent master = events.get(masterIndex);
        if (master.event.getRecurrenceRule().isBlank() && master.recurrenceProperties.isBlank())
            throw invalid();
        CalendarEventInfo current;
        if (exceptionIndex >= 0) {
            current = events.get(exceptionIndex).event;
        } else {
            // Without an override, the occurrence is found by expanding the master at the expected
            // start and matching the recurrence id across zones.
            List<CalendarEventInfo> matches = CalDavEventReader.expandLocal(
                    master.event, master.recurrenceProperties, List.of(),
                    expectedStart, Math.addExact(expectedStart, 1L)).stream()
                    .filter(candidate -> candidate.getStartEpochMillis() == expectedStart
                            && CalendarMailDavService.sameRecurrence(
                            candidate.getRecurrenceId(), candidate.getTimeZoneId(), recurrenceId, zone))
                    .toList();
            if (matches.size() != 1) throw invalid();
            current = matches.get(0);
        }
        if (current.getStartEpochMillis() != expectedStart
                || current.getEndEpochMillis() != expectedEnd || current.isCancelled()
                || master.event.isCancelled()) throw invalid();
        String masterText = components.get(masterIndex).text;
        String originalStart = topLevelProperty(masterText, "DTSTART");
        if (originalStart == null) throw invalid();
        ZoneId seriesZone = CalendarDates.zoneOrLocal(master.event.getTimeZoneId());
        long identity = CalendarMailDavService.occurrenceEpoch(recurrenceId, zone);
        // The RECURRENCE-ID is written in the master's DTSTART style at the instant the id names.
        String recurrenceLine = propertyAt(
                "RECURRENCE-ID", originalStart, identity,
                seriesZone, master.event.isAllDay());
        String existingException = exceptionIndex >= 0
                ? components.get(exceptionIndex).text : null;
        String stored = ICalendarInvitationParser.unfold(input).replaceAll("(?m)^\\r\\n", "");
        // The new sequence is one above the higher of master and occurrence, and overflow throws.
        int sequence = Math.addExact(Math.max(master.event.getSequence(), current.getSequence()), 1);
        if (newStart == null) {
            // The EXDATE reuses the RECURRENCE-ID's parameters and value, and is only added when
            // the master lacks an identical line.
            String exclusion = "EXDATE" + recurrenceLine.substring("RECURRENCE-ID".length());
            if (masterText.lines().noneMatch(exclusion::equals))
                stored = stored.replace(masterText, appendEventProperties(masterText, exclusion + "\r\n"));
            if (existingException != null) stored = stored.replace(existingException, "");
        } else {
            String template = existingException == null ? masterText : existingException;
            String templateStart = topLevelProperty(template, "DTSTART");
            if (templateStart == null) throw invalid();
            ZoneId eventZone = CalendarDates.zoneOrLocal(current.getTimeZoneId());
            String dates = propertyAt("DTSTART", templateStart, newStart, eventZone, current.isAllDay()) + "\r\n"
                    + propertyAt("DTEND", templateStart, newEnd, eventZone, current.isAllDay()) + "\r\n";
            // A moved occurrence copies the override or master, drops dates, recurrence and
            // version fields, and adds new dates in the event's zone, the RECURRENCE-ID, a DTSTAMP
            // from the edit time and the new sequence.
            String override = appendEventProperties(withoutEventProperties(
                    template, Set.of("DTSTART", "DTEND", "DURATION", "RRULE", "RDATE", "EXRULE",
                            "EXDATE", "RECURRENCE-ID", "DTSTAMP", "LAST-MODIFIED", "SEQUENCE")),
                    dates + recurrenceLine + "\r\nDTSTAMP:" + UTC.format(originalEditNow())
                            + "\r\nSEQUENCE:" + sequence + "\r\n");
            if (existingException != null) stored = stored.replace(existingException, override);
            else {
                int end = stored.toUpperCase(Locale.ROOT).lastIndexOf("END:VCALENDAR");
                stored = new StringBuilder(stored).insert(end, override).toString();
            }
        }
        return new OccurrenceEdit(fold(new StringBuilder(stored)), sequence);
    }

    static String addMailOccurrence(String input, CalendarInvitation signal) throws Exception {
        // Adds an override copy of the master for the occurrence a mail names; when no unique
        // recurring master exists, the id's type disagrees, the id cannot be parsed or no
        // occurrence starts there, the input is returned unchanged.
        List<FileEvent> events = read(input);
        int masterIndex = -1;
        for (int i = 0; i < events.size(); i++) {
            CalendarEventInfo event = events.get(i).event;
            if (!event.getUid().equals(signal.getUid()) || !event.getRecurrenceId().isBlank()) continue;
            if (masterIndex >= 0) throw invalid();
            masterIndex = i;
        }
        if (masterIndex < 0) return input;
        FileEvent master = events.get(masterIndex);
        if (master.event.isCancelled() || master.event.getRecurrenceRule().isBlank()
                && master.recurrenceProperties.isBlank()) return input;
        String identity = signal.getRecurrenceId();
        boolean allDay = master.event.isAllDay();
        if ((identity.length() == 8) != allDay) return input;
        ZoneId zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        String identityZone = CalendarMailDavService.recurrenceTimeZone(signal);
        ZoneId inputZone = allDay || identityZone.isBlank() ? zone
                : CalendarTimeZones.resolve(identityZone);
        Optional<Instant> parsed = CalDavEventReader.parseCalendarInstant(identity, inputZone);
        if (parsed.isEmpty()) return input;
        long start = parsed.get().toEpochMilli();
        // Expanding from the start to one millisecond later finds only an occurrence beginning
        // exactly at that instant.
        CalendarEventInfo occurrence = CalDavEventReader.expandLocal(master.event, master.recurrenceProperties,
                        List.of(), start, start + 1).stream()
                .filter(candidate -> candidate.getStartEpochMillis() == start).findFirst().orElse(null);
        if (occurrence == null) return input;
        List<Component> components = calendarComponents(input).stream()
                .filter(component -> component.kind.equals("VEVENT")).toList();
        String template = components.get(masterIndex).text;
        String originalStart = topLevelProperty(template, "DTSTART");
        if (originalStart == null) throw invalid();
        String dates = propertyAt("DTSTART", originalStart, start, zone, allDay) + "\r\n"
                + propertyAt("DTEND", originalStart, occurrence.getEndEpochMillis(), zone, allDay) + "\r\n"
                + propertyAt("RECURRENCE-ID", originalStart, start, zone, allDay) + "\r\n";
        String override = withoutEventProperties(template, Set.of(
                "DTSTART", "DTEND", "DURATION", "RRULE", "RDATE", "EXRULE", "EXDATE", "RECURRENCE-ID"));
        String stored = ICalendarInvitationParser.unfold(input);
        int end = stored.toUpperCase(Locale.ROOT).lastIndexOf("END:VCALENDAR");
        return new StringBuilder(stored).insert(end, appendEventProperties(override, dates)).toString();
    }

    /**
     * First line at depth 1 whose name matches ignoring case; the text must be unfolded CRLF and
     * begin with its own BEGIN line, so for a whole calendar it finds calendar-level properties.
     */
    private static String topLevelProperty(String component, String name) {
        int depth = 0;
        for (String line : component.split("\r\n")) {
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) depth++;
            else if (line.regionMatches(true, 0, "END:", 0, 4)) depth--;
            else if (depth == 1 && line.split("[;:]", 2)[0].equalsIgnoreCase(name)) return line;
        }
        return null;
    }

    /**
     * Drops depth-1 lines whose upper-case name is listed; BEGIN raises depth before the check and
     * END lowers it before, so a component's own BEGIN and END lines are kept.
     */
    private static String withoutEventProperties(String component, Set<String> names) {
        int depth = 0;
        StringBuilder result = new StringBuilder();
        for (String line : component.split("\r\n")) {
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) depth++;
            if (line.regionMatches(true, 0, "END:", 0, 4)) depth--;
            if (depth != 1 || !names.contains(line.split("[;:]", 2)[0].toUpperCase(Locale.ROOT)))
                result.append(line).append("\r\n");
        }
        return result.toString();
    }

    /**
     * Inserts ready-made lines, each ending in CRLF, before the last END:VEVENT, found ignoring
     * case.
     */
    private static String appendEventProperties(String component, String properties) {
        int end = component.toUpperCase(Locale.ROOT).lastIndexOf("END:VEVENT");
        return new StringBuilder(component).insert(end, properties).toString();
    }

	private static String propertyAt(String name, String template, long epoch, ZoneId zone, boolean allDay) {
		Instant instant = Instant.ofEpochMilli(epoch);
		// All-day values become a DATE in the given zone; a template ending in 'Z' gives UTC.
		if (allDay)
			return name + ";VALUE=DATE:" + DateTimeFormatter.BASIC_ISO_DATE.format(instant.atZone(zone).toLocalDate());
		if (template.endsWith("Z"))
			return name + ":" + UTC.format(instant);
		String tzid = ICalendarInvitationParser
				.parameter(template.substring(0, ICalendarInvitationParser.valueSeparator(template)), "TZID");
		// The TZID is quoted and escaped with carets (^ to ^^, quote to ^', newline to ^n); a
		// template without TZID gives a floating local time.
		String parameter = tzid.isBlank() ? "" : ";TZID=\"" + tzid.replace("^", "^^").replace("\"", "^'").replace("\n", "^n") + "\"";
		return name + parameter + ":" + LOCAL.format(instant.atZone(zone));
	}

	// Returns the one constant offset of a VTIMEZONE whose sub-components never change it, otherwise null.
	private static String fixedTimezoneOffset(String component) {
		int depth = 0;
		String offset = null;
		String from = null;
		String to = null;
		boolean hasStart = false;
		// Each STANDARD or DAYLIGHT part needs a local DTSTART and equal TZOFFSETFROM and
		// TZOFFSETTO, and all parts must share that offset; any other sub-component rules the zone
		// out.
		for (String line : component.split("\\r\\n")) {
			String upper = line.toUpperCase(Locale.ROOT);
			if (upper.startsWith("BEGIN:")) {
				if (++depth == 2) {
					if (!upper.equals("BEGIN:STANDARD") && !upper.equals("BEGIN:DAYLIGHT"))
						return null;
					from = to = null;
					hasStart = false;
				}
			} else if (upper.startsWith("END:")) {
				if (depth == 2) {
					if (!hasStart || from == null || !from.equals(to) || offset != null && !offset.equals(from))
						return null;
					offset = from;
				}
				depth--;
			} else if (depth == 2) {
				if (upper.startsWith("TZOFFSETFROM:")) from = line.substring("TZOFFSETFROM:".length());
				if (upper.startsWith("TZOFFSETTO:")) to = line.substring("TZOFFSETTO:".length());
				if (upper.startsWith("DTSTART:")) hasStart = upper.substring("DTSTART:".length()).matches("[0-9]{8}T[0-9]{6}");
			}
		}
		// The offset is normalized through ZoneOffset without colons, so "+0100" stays "+0100" and
		// a zero offset becomes "Z".
		return offset != null && offset.matches("[+-][0-9]{4}([0-9]{2})?") ? ZoneOffset.of(offset).getId().replace(":", "") : null;
	}

	/**
	 * Rewrites the TZID parameter through the mapping; a line without TZID, or whose id the
	 * mapping returns null for, is left unchanged.
	 */
	private static String mapTimezoneParameter(String line, Function<String, String> mapping) {
		int colon = ICalendarInvitationParser.valueSeparator(line);
		if (colon <= 0) return line;
		String left = line.substring(0, colon);
		String zone = ICalendarInvitationParser.parameter(left, "TZID");
		if (zone.isBlank()) return line;
		String replacement = mapping.apply(zone);
		return replacement == null ? line : ICalendarInvitationParser.withParameter(left, "TZID", replacement) + line.substring(colon);
	}

	/**
	 * Joins several stored resources into one export. Each must hold an event, and within one
	 * resource a repeated zone id must repeat its definition.
	 */
	static RawExport exportResources(List<String> resources) {
		LinkedHashMap<String, String> timezones = new LinkedHashMap<>();
		ArrayList<String> events = new ArrayList<>();
		ArrayList<ExportCalendar> calendars = new ArrayList<>();
		boolean conflictingTimezones = false;
		for (String resource : resources) {
			List<Component> components = calendarComponents(resource);
			List<String> resourceEvents = components.stream().filter(candidate -> candidate.kind().equals("VEVENT")).map(Component::text).toList();
			if (resourceEvents.isEmpty())
				throw invalid();
			events.addAll(resourceEvents);
			LinkedHashMap<String, String> resourceTimezones = new LinkedHashMap<>();
			for (Component item : components) {
				if (!item.kind().equals("VTIMEZONE"))
					continue;
				String timezoneId = timezoneId(item.text());
				String previous = resourceTimezones.putIfAbsent(timezoneId, item.text());
				if (previous != null && !previous.equals(item.text()))
					throw new IllegalArgumentException("Der Export enthält widersprüchliche Definitionen derselben Zeitzone.");
				String commonDefinition = timezones.putIfAbsent(timezoneId, item.text());
				if (commonDefinition != null && !commonDefinition.equals(item.text()))
					conflictingTimezones = true;
			}
			calendars.add(new ExportCalendar(resourceTimezones, resourceEvents));
		}
		StringBuilder result = new StringBuilder();
		// Conflicting zone definitions cannot share one VCALENDAR, so each resource gets its own.
		if (conflictingTimezones)
			calendars.forEach(calendar -> calendar.appendTo(result));
		else
			new ExportCalendar(timezones, events).appendTo(result);
		// The event count covers every resource, however many calendars are written.
		return new RawExport(fold(result), events.size());
	}

	public static List<FileEvent> read(String input) throws Exception {
		return read(input, CalendarParsingContext.zone());
	}

	public static List<FileEvent> read(String input, String defaultTimeZone) throws Exception {
		return read(input, requireDefaultTimeZone(defaultTimeZone));
	}

	/**
	 * A blank value is refused; otherwise the trimmed string is tried as a zone id, and the
	 * untrimmed value goes to CalendarTimeZones when that fails.
	 */
	private static ZoneId requireDefaultTimeZone(String value) {
		if (value == null || value.isBlank())
			throw new IllegalArgumentException("Kalender-Zeitzonenkontext fehlt.");
		try {
			return ZoneId.of(value.trim());
		} catch (DateTimeException invalidZone) {
			return CalendarTimeZones.resolve(value);
		}
	}

	private static List<FileEvent> read(String input, ZoneId defaultTimeZone) throws Exception {
		ArrayList<FileEvent> events = new ArrayList<>();
		// Reads every calendar object in the text; at least one event in total is required.
		for (List<Component> components : calendarObjects(input))
			events.addAll(readCalendarObject(components, defaultTimeZone));
		if (events.isEmpty())
			throw invalid();
		return List.copyOf(events);
	}

	static Map<String, String> fixedTimezoneOffsets(String timeZoneComponents) {
		// Blank text has no zones; otherwise the blocks are wrapped in a calendar and parsed.
		if (timeZoneComponents.isBlank()) return Collections.emptyMap();
		return fixedTimezoneOffsets(calendarComponents("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
				+ timeZoneComponents + "END:VCALENDAR\r\n"));
	}

	private static Map<String, String> fixedTimezoneOffsets(List<Component> components) {
		HashMap<String, String> fixedOffsets = new HashMap<>();
		HashSet<String> zoneIds = new HashSet<>();
		for (Component item : components) {
			if (!item.kind().equals("VTIMEZONE"))
				continue;
			String id = timezoneId(item.text());
			// Two VTIMEZONE blocks with the same TZID are refused.
			if (!zoneIds.add(id)) throw invalid();
			String offset = fixedTimezoneOffset(item.text());
			if (offset != null) fixedOffsets.put(id, offset);
		}
		return fixedOffsets;
	}

	private static List<FileEvent> readCalendarObject(List<Component> components) throws Exception {
		return readCalendarObject(components, CalendarParsingContext.zone());
	}

	private static List<FileEvent> readCalendarObject(List<Component> components, ZoneId defaultTimeZone) throws Exception {
		// Reads every event, then checks each override: its UID needs a recurring master (the
		// first one seen), its id must be a date exactly when the master is all-day, and its id is
		// rewritten as a date or UTC date-time, with its recurrence data cleared.
		Map<String, String> fixedOffsets = fixedTimezoneOffsets(components);
		ArrayList<FileEvent> events = new ArrayList<>();
		for (Component item : components)
			if (item.kind().equals("VEVENT")) events.add(readEvent(item.text(), fixedOffsets, defaultTimeZone));
		HashMap<String, FileEvent> masters = new HashMap<>();
		for (FileEvent item : events)
			if (item.event.getRecurrenceId().isBlank()) masters.putIfAbsent(item.event.getUid(), item);
		ArrayList<FileEvent> normalized = new ArrayList<>();
		for (FileEvent item : events) {
			CalendarEventInfo event = item.event;
			if (event.getRecurrenceId().isBlank()) {
				normalized.add(item);
				continue;
			}
			FileEvent master = masters.get(event.getUid());
			if (master == null || master.event.getRecurrenceRule().isBlank() && master.recurrenceProperties.isBlank())
				throw invalid();
			if (event.getRecurrenceId().length() == 8 != master.event.isAllDay()) throw invalid();
			ZoneId zone = CalendarTimeZones
					.resolve(item.recurrenceZone.isBlank() ? master.event.getTimeZoneId() : item.recurrenceZone);
			Instant original = CalDavEventReader.parseCalendarInstant(event.getRecurrenceId(), zone).orElseThrow(
					CalendarFileCodec::invalid);
			String recurrenceId;
			if (master.event.isAllDay()) {
				recurrenceId = DateTimeFormatter.BASIC_ISO_DATE.format(original.atZone(zone).toLocalDate());
			} else {
				recurrenceId = UTC.format(original);
			}
			normalized.add(new FileEvent(new CalendarEventInfo(event, event.getStartEpochMillis(),
					event.getEndEpochMillis(), recurrenceId), "", ""));
		}
		return normalized;
	}

	private static FileEvent readEvent(String component, Map<String, String> fixedOffsets) throws Exception {
		return readEvent(component, fixedOffsets, CalendarParsingContext.zone());
	}

	private static FileEvent readEvent(String component, Map<String, String> fixedOffsets, ZoneId defaultTimeZone)
			throws Exception {
		if (!fixedOffsets.isEmpty()) {
			StringBuilder normalized = new StringBuilder();
			int depth = 0;
			for (String line : component.split("\\r\\n")) {
				// With fixed-offset zones present, TZIDs on the event's own time properties become
				// offsets, so those zones can be read without their definitions.
				if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) depth++;
				// Replaces TZIDs of fixed-offset zones on the event's own time properties with the offset.
				if (depth == 1
						&& TIMEZONE_PROPERTIES.contains(line.split("[;:]", 2)[0].toUpperCase(Locale.ROOT)))
					line = mapTimezoneParameter(line, fixedOffsets::get);
				normalized.append(line).append("\r\n");
				if (line.regionMatches(true, 0, "END:", 0, 4)) depth--;
			}
			component = normalized.toString();
		}
		int depth = 0;
		boolean hasStart = false;
		boolean hasEnd = false;
		String recurrenceZone = "";
		StringBuilder recurrenceProperties = new StringBuilder();
		boolean hasRule = false;
		// The validation scan splits on any line break, while the rewrite above used CRLF only.
		for (String line : component.split("\\R")) {
			String upper = line.toUpperCase(Locale.ROOT);
			if (upper.startsWith("BEGIN:"))
				depth++;
			else if (upper.startsWith("END:"))
				depth--;
			else if (depth == 1 && !line.isBlank()) {
				int colon = ICalendarInvitationParser.valueSeparator(line);
				// A property line without a separator, or one beginning with it, is refused.
				if (colon <= 0) throw invalid();
				String left = line.substring(0, colon);
				String property = left.split(";", 2)[0].toUpperCase(Locale.ROOT);
				// EXRULE and RECURRENCE-ID with RANGE are unsupported; a second RRULE, DTSTART or
				// DTEND is refused, and every TZID used must resolve.
				if (property.equals("EXRULE")) throw unsupportedRecurrence();
				if (property.equals("RRULE")) {
					if (hasRule) throw invalid();
					validateRule(line.substring(colon + 1).toUpperCase(Locale.ROOT));
					hasRule = true;
				}
				if (property.equals("RECURRENCE-ID")) {
					if (!ICalendarInvitationParser.parameter(left, "RANGE").isBlank()) throw unsupportedRecurrence();
					recurrenceZone = ICalendarInvitationParser.parameter(left, "TZID");
				}
				if (property.equals("RDATE") || property.equals("EXDATE")) {
					String zone = ICalendarInvitationParser.parameter(left, "TZID");
					if (!zone.isBlank()) CalendarTimeZones.resolve(zone);
					recurrenceProperties.append(line).append("\r\n");
				}
				if (property.equals("DTSTART") || property.equals("DTEND")) {
					if (property.equals("DTSTART")) {
						if (hasStart) throw invalid();
						hasStart = true;
					} else {
						if (hasEnd) throw invalid();
						hasEnd = true;
					}
					String zone = ICalendarInvitationParser.parameter(left, "TZID");
					if (!zone.isBlank()) CalendarTimeZones.resolve(zone);
				}
			}
		}
		if (!hasStart) throw invalid();
		String wrapper = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n" + component + "END:VCALENDAR\r\n";
		CalendarInvitation event = ICalendarInvitationParser.parseFileEvent(wrapper, defaultTimeZone);
		// An end before the start or more than 20 attachments are refused, and an override may not
		// carry its own RRULE, RDATE or EXDATE.
		if (event.getEndEpochMillis() < event.getStartEpochMillis() || event.getAttachments().size() > 20) throw invalid();
		if (!event.getRecurrenceId().isBlank() && (hasRule || recurrenceProperties.length() != 0))
			throw unsupportedRecurrence();
		validateRecurrenceDates(recurrenceProperties.toString(), event);
		return new FileEvent(new CalendarEventInfo(event), recurrenceProperties.toString(), recurrenceZone);
	}

	/**
	 * Each RDATE or EXDATE value is a date exactly when the event is all-day, parsed in its TZID
	 * or the event zone. A period is only allowed on a timed RDATE with VALUE=PERIOD and must end
	 * after it starts.
	 */
	private static void validateRecurrenceDates(String properties, CalendarInvitation event) {
		for (String line : properties.split("\\r?\\n")) {
			if (line.isBlank()) continue;
			int colon = ICalendarInvitationParser.valueSeparator(line);
			if (colon <= 0) throw invalid();
			String left = line.substring(0, colon);
			String tzid = ICalendarInvitationParser.parameter(left, "TZID");
			ZoneId zone = CalendarTimeZones.resolve(tzid.isBlank() ? event.getTimeZoneId() : tzid);
			String[] values = line.substring(colon + 1).split(",", -1);
			for (String value : values) {
				String[] period = value.split("/", 2);
				if (period[0].length() == 8 != event.isAllDay()) throw invalid();
				Instant start = CalDavEventReader.parseCalendarInstant(period[0], zone).orElseThrow(CalendarFileCodec::invalid);
				if (period.length == 2) {
					if (event.isAllDay() || !left.toUpperCase(Locale.ROOT).startsWith("RDATE;")
							|| !"PERIOD".equalsIgnoreCase(ICalendarInvitationParser.parameter(left, "VALUE")))
						throw invalid();
					Instant end = CalDavEventReader.periodEnd(start, period[1], zone);
					if (end == null || !end.isAfter(start)) throw invalid();
				}
			}
		}
	}

	/**
	 * Accepts only rules that the reader can expand: DAILY, WEEKLY, MONTHLY or YEARLY, each part
	 * once, COUNT or UNTIL but not both, and BYDAY ordinals only where the frequency allows them.
	 * For example "FREQ=WEEKLY;BYDAY=1MO" is refused and "FREQ=MONTHLY;BYDAY=-1FR" is accepted.
	 */
	private static void validateRule(String rule) {
		HashMap<String, String> parts = new HashMap<>();
		for (String item : rule.split(";", -1)) {
			String[] value = item.split("=", 2);
			if (value.length != 2 || value[1].isBlank() || parts.putIfAbsent(value[0], value[1]) != null) throw invalid();
		}
		Set<String> allowed = switch (parts.getOrDefault("FREQ", "")) {
			case "DAILY" -> Set.of("BYMONTH", "BYMONTHDAY", "BYDAY", "BYSETPOS", "WKST");
			case "WEEKLY" -> Set.of("BYMONTH", "BYDAY", "BYSETPOS", "WKST");
			case "MONTHLY" -> Set.of("BYMONTH", "BYDAY", "BYMONTHDAY", "BYSETPOS", "WKST");
			case "YEARLY" -> Set.of("BYMONTH", "BYMONTHDAY", "BYDAY", "BYSETPOS", "WKST");
			default -> throw unsupportedRecurrence();
		};
		for (String key : parts.keySet())
			if (!allowed.contains(key) && !Set.of("FREQ", "COUNT", "UNTIL", "INTERVAL").contains(key))
				throw unsupportedRecurrence();
		if (parts.containsKey("COUNT") && parts.containsKey("UNTIL")) throw invalid();
		for (String key : List.of("COUNT", "INTERVAL"))
			if (parts.containsKey(key) && !parts.get(key).matches("[1-9][0-9]{0,8}")) throw invalid();
		boolean yearly = "YEARLY".equals(parts.get("FREQ"));
		boolean byDay = parts.containsKey("BYDAY");
		boolean byMonthDay = parts.containsKey("BYMONTHDAY");
		// BYSETPOS is only accepted together with another BY* selector.
		if (parts.containsKey("BYSETPOS") && !byDay && !byMonthDay && !parts.containsKey("BYMONTH"))
			throw unsupportedRecurrence();
		String day = "(?:MO|TU|WE|TH|FR|SA|SU)";
		if (parts.containsKey("WKST") && !parts.get("WKST").matches(day)) throw invalid();
		if (parts.containsKey("BYMONTH"))
			for (String item : parts.get("BYMONTH").split(",", -1))
				if (!item.matches("0?[1-9]|1[0-2]")) throw invalid();
		if (byDay) {
			String ordinal = yearly ? "(?:[+-]?(?:0?[1-9]|[1-4][0-9]|5[0-3]))?"
					: "MONTHLY".equals(parts.get("FREQ")) ? "(?:[+-]?[1-5])?" : "";
			for (String item : parts.get("BYDAY").split(",", -1))
				if (!item.matches(ordinal + day)) throw invalid();
		}
		for (String key : List.of("BYMONTHDAY", "BYSETPOS")) {
			if (!parts.containsKey(key)) continue;
			// BYSETPOS ranges to ±366 in yearly rules; BYMONTHDAY and other BYSETPOS values to
			// ±31.
			String range = yearly && key.equals("BYSETPOS")
					? "(?:[1-9]|[1-9][0-9]|[12][0-9]{2}|3[0-5][0-9]|36[0-6])"
					: "(?:[1-9]|[12][0-9]|3[01])";
			for (String item : parts.get(key).split(",", -1))
				if (!item.matches("[+-]?" + range)) throw invalid();
		}
		if (parts.containsKey("UNTIL")
				&& CalDavEventReader.parseCalendarInstant(parts.get("UNTIL"), ZoneOffset.UTC).isEmpty())
			throw invalid();
	}

	private static IllegalArgumentException unsupportedRecurrence() {
		return new IllegalArgumentException("Diese Datei verwendet eine noch nicht unterstützte Kalenderregel.");
	}

	/**
	 * Expands a payload master within a time window; the reader gets a minimal event with the
	 * payload's times, zone and rule, and all-day results get their recurrence id as the local
	 * start date in the series zone.
	 */
	public static List<CalendarEventInfo> occurrences(CalendarEventPayload master, String recurrenceProperties,
			List<String> exceptions, long from, long to) throws Exception {
		CalendarEventInfo base = new CalendarEventInfo(new CalendarInvitation("", master.getUid(), master.getSequence(),
				"", "", "", "", Collections.emptyList(), master.getStartEpochMillis(), master.getEndEpochMillis(),
				master.getTimeZoneId(), master.getRecurrenceRule(), "", null, Collections.emptyList(), "", "", master.isAllDay()));
		List<CalendarEventInfo> occurrences = CalDavEventReader.expandLocal(base, recurrenceProperties, exceptions, from, to);
		if (!base.isAllDay()) return occurrences;
		ZoneId zone = CalendarDates.zoneOrLocal(base.getTimeZoneId().trim());
		return occurrences.stream().map(event -> new CalendarEventInfo(event, event.getStartEpochMillis(),
						event.getEndEpochMillis(), DateTimeFormatter.BASIC_ISO_DATE.format(
								Instant.ofEpochMilli(event.getStartEpochMillis()).atZone(zone).toLocalDate())))
				.toList();
	}

	public static String write(List<ExportEvent> events) {
		return write(events, "", "", true);
	}

	/**
	 * Scheduling messages need at least one event and METHOD REQUEST or CANCEL.
	 */
	static String writeScheduling(List<ExportEvent> events, String method, String comment, boolean entireEvent) {
		if (events.isEmpty() || !Set.of("REQUEST", "CANCEL").contains(method)) throw invalid();
		return write(events, method, comment, entireEvent);
	}

	private static String write(List<ExportEvent> events, String method, String comment, boolean entireEvent) {
		return write(events, method, comment, entireEvent, null);
	}

	/**
	 * Native export takes one extra property block and one end zone per event, in the same order.
	 */
	static String writeNative(List<ExportEvent> events, List<String> properties, List<String> endZones) {
		if (events.size() != properties.size() || events.size() != endZones.size()) throw invalid();
		return write(events, "", "", true, new NativeExport(properties, endZones));
	}

    /**
     * Composes a calendar from payloads. Timed series, and all events in a native export, get
     * their UTC DTSTART and DTEND replaced by zoned values whose VTIMEZONE blocks are collected.
     * Overrides' RECURRENCE-IDs use their series zone, and stored recurrence lines have their
     * TZIDs registered.
     */
    private static String write(List<ExportEvent> events, String method, String comment, boolean rebase,
                                NativeExport nativeExport) {
        StringBuilder body = new StringBuilder();
        LinkedHashMap<String, String> timeZones = new LinkedHashMap<>();
        HashMap<String, ZoneId> seriesZones = new HashMap<>();
        // Zones of timed series masters by UID, gathered only for plain exports, so overrides can
        // write their RECURRENCE-ID in the series zone.
        for (ExportEvent event : events) {
            if (method.isBlank() && event.recurrenceId.isBlank()
                    && !event.event.isAllDay() && isSeries(event)) {
                seriesZones.put(event.event.getUid(), eventZone(event.event));
            }
        }
        CalDavEventWriter writer = new CalDavEventWriter();
        int nativeIndex = 0;
        for (ExportEvent exportEvent : events) {
            String exportComment = exportEvent.cancellation == null ? comment : exportEvent.cancellation.comment();
            String vevent = writer.compose(exportEvent.event, method, exportComment, rebase);
            if (!exportEvent.event.isAllDay() && (isSeries(exportEvent) || nativeExport != null)) {
                ZoneId zone = eventZone(exportEvent.event);
                ZoneId endZone = nativeExport != null && !nativeExport.endZones.get(nativeIndex).isBlank()
                        ? CalendarTimeZones.resolve(nativeExport.endZones.get(nativeIndex)) : zone;
                // The swap only applies when the composed text contains exactly the UTC line for
                // that instant.
                vevent = vevent.replace("DTSTART:"
                        + UTC.format(Instant.ofEpochMilli(exportEvent.event.getStartEpochMillis())) + "\r\n",
                        exportDateTime("DTSTART", exportEvent.event.getStartEpochMillis(), zone, timeZones));
                vevent = vevent.replace("DTEND:"
                        + UTC.format(Instant.ofEpochMilli(exportEvent.event.getEndEpochMillis())) + "\r\n",
                        exportDateTime("DTEND", exportEvent.event.getEndEpochMillis(), endZone, timeZones));
            }
            if (nativeExport != null) vevent = withoutEventProperties(vevent, Set.of("STATUS"));
            int contentStart = vevent.indexOf("BEGIN:VEVENT");
            int contentEnd = vevent.lastIndexOf("END:VEVENT");
            // Copies the composed event without its END line so recurrence, cancellation and
            // native properties can follow.
            body.append(vevent, contentStart, contentEnd);
            if (!exportEvent.recurrenceId.isBlank()) {
                appendRecurrenceId(body, exportEvent.recurrenceId,
                        seriesZones.get(exportEvent.event.getUid()), timeZones);
            }
            // Cancellation status goes only into plain exports; the marker is written only when
            // the stamp is empty or a UTC date-time.
            if (exportEvent.cancellation != null && method.isBlank()) {
                body.append("STATUS:CANCELLED\r\n");
                String stamp = exportEvent.cancellation.stamp();
                if (stamp.isEmpty() || stamp.matches("[0-9]{8}T[0-9]{6}Z")) {
                    body.append("X-MORGA-CANCEL:").append(exportEvent.cancellation.sequence())
                            .append('/').append(stamp).append("\r\n");
                }
            }
            for (String recurrenceProperty : exportEvent.recurrenceProperties.split("\\r?\\n")) {
                // TZIDs of stored recurrence lines are resolved and registered, so the file
                // includes their definitions and fixed zones use the generated id.
                if (!recurrenceProperty.isBlank()) body.append(mapTimezoneParameter(recurrenceProperty,
                        identifier -> registerTimeZone(CalendarTimeZones.resolve(identifier), timeZones)))
                        .append("\r\n");
            }
            if (nativeExport != null) body.append(nativeExport.properties.get(nativeIndex++));
            body.append("END:VEVENT\r\n");
        }
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n");
        if (!method.isBlank()) ics.append("METHOD:").append(method).append("\r\n");
        timeZones.values().forEach(ics::append);
        ics.append(body).append("END:VCALENDAR\r\n");
        String written = fold(ics);
        return written;
    }

    /** Folds content lines at 75 UTF-8 octets, continuing with a leading space. */
    private static String fold(StringBuilder ics) {
        StringBuilder folded = new StringBuilder(ics.length());
        int lineBytes = 0;
        for (int index = 0; index < ics.length();) {
            // Counts UTF-8 bytes per code point and breaks before passing 75, so a surrogate pair
            // is never split; an 80-character ASCII line gives 75 characters, then CRLF, a space
            // and 5.
            int value = ics.codePointAt(index);
            index += Character.charCount(value);
            if (value == '\r' || value == '\n') {
                folded.appendCodePoint(value);
                lineBytes = 0;
                continue;
            }
            int length = value <= 0x7f ? 1 : value <= 0x7ff ? 2 : value <= 0xffff ? 3 : 4;
            if (lineBytes + length > 75) {
                folded.append("\r\n ");
                // The continuation's leading space counts as one byte of the new line.
                lineBytes = 1;
            }
            folded.appendCodePoint(value);
            lineBytes += length;
        }
        return folded.toString();
    }

    private static String exportDateTime(String property, long epochMillis, ZoneId zone,
                                         Map<String, String> timeZones) {
        // Zones fixed at UTC use the 'Z' form; others get a TZID with local time and a registered
        // definition.
        if (zone.getRules().isFixedOffset() && zone.getRules().getOffset(Instant.EPOCH).equals(ZoneOffset.UTC)) {
            return property + ":" + UTC.format(Instant.ofEpochMilli(epochMillis)) + "\r\n";
        }
        String identifier = registerTimeZone(zone, timeZones);
        return property + ";TZID=" + identifier + ":"
                + LOCAL.format(Instant.ofEpochMilli(epochMillis).atZone(zone)) + "\r\n";
    }

    private static boolean isSeries(ExportEvent event) {
        return !event.event.getRecurrenceRule().isBlank() || !event.recurrenceProperties.isBlank();
    }

    private static ZoneId eventZone(CalendarEventPayload event) {
        // A blank zone means UTC.
        String identifier = event.getTimeZoneId().isBlank() ? "UTC" : event.getTimeZoneId();
        return CalendarTimeZones.resolve(identifier);
    }

    private static void appendRecurrenceId(StringBuilder ics, String recurrenceId, ZoneId zone,
                                           Map<String, String> timeZones) {
        // A UTC id is turned into a local TZID value in the series zone when that zone is not UTC;
        // a local time that maps back to another instant, as in a clock change, falls back to the
        // UTC form.
        if (zone != null && recurrenceId.endsWith("Z")
                && (!zone.getRules().isFixedOffset() || !zone.getRules().getOffset(Instant.EPOCH).equals(ZoneOffset.UTC))) {
            Instant instant = Instant.from(UTC.parse(recurrenceId));
            LocalDateTime local = instant.atZone(zone).toLocalDateTime();
            if (local.atZone(zone).toInstant().equals(instant)) {
                String identifier = registerTimeZone(zone, timeZones);
                ics.append("RECURRENCE-ID;TZID=").append(identifier).append(':')
                        .append(LOCAL.format(local)).append("\r\n");
                return;
            }
        }
        // Eight-character ids are dates and get VALUE=DATE.
        ics.append(recurrenceId.length() == 8 ? "RECURRENCE-ID;VALUE=DATE:" : "RECURRENCE-ID:")
                .append(recurrenceId).append("\r\n");
    }

    private static String registerTimeZone(ZoneId zone, Map<String, String> timeZones) {
        // Fixed zones get a synthetic definition; others are written once per id by
        // SchedulingTimeZone.
        if (zone.getRules().isFixedOffset()) {
            return registerFixedZone(zone.getRules().getOffset(Instant.EPOCH), timeZones);
        }
        timeZones.computeIfAbsent(zone.getId(), identifier -> SchedulingTimeZone.write(zone));
        return zone.getId();
    }

    /**
     * The id combines a fixed prefix with the compact offset, "+0000" for UTC; the definition has
     * one STANDARD part from year one with equal from and to offsets.
     */
    private static String registerFixedZone(ZoneOffset offset, Map<String, String> timeZones) {
        String name = offset.equals(ZoneOffset.UTC) ? "+0000" : offset.getId().replace(":", "");
        String identifier = "MOrga/UTC" + name;
        timeZones.putIfAbsent(identifier, "BEGIN:VTIMEZONE\r\nTZID:" + identifier + "\r\n"
                + "BEGIN:STANDARD\r\nDTSTART:00010101T000000\r\n"
                + "TZOFFSETFROM:" + name + "\r\nTZOFFSETTO:" + name + "\r\nEND:STANDARD\r\nEND:VTIMEZONE\r\n");
        return identifier;
    }

    /**
     * Organizer address plus its raw ORGANIZER line, reused when a confirmed change keeps the
     * stored organizer.
     */
    private record StoredOrganizer(String address, String property) {}

    record SelectedOccurrenceEdit(String calendar, CalendarInvitation event) {}

    /**
     * Event text with renamed TZIDs, definitions by id and the renames from source id to alias.
     */
    private record RequestEdit(String text, Map<String, String> zones, Map<String, String> renamed) {}

    public record RawExport(String icalendar, int eventCount) {}

    /**
     * Upper-cased kind and a character range that includes the closing line break.
     */
    private record PhysicalComponent(String kind, int start, int end) {}

    private record PhysicalEvent(int start, int end) {}

    /**
     * Name, header, value and depth of a logical property with its raw range and first line break.
     */
    private record PhysicalProperty(String name, String header, String value, int depth,
                                    int start, int end, String ending) {}

    /** Date-bearing source properties split into the values before and following a series boundary. */
    public record OriginalSeriesDatePartition(
            String name, String header, String physicalText,
            List<String> before, List<String> following) {}

    /** Boundary of an original series with the exceptions and date properties on either side. */
    public record OriginalSeriesBoundary(
            long startEpochMillis,
            int generatedBefore,
            List<DocumentComponent> exceptionsBefore,
            List<DocumentComponent> exceptionsFollowing,
            List<OriginalSeriesDatePartition> dateProperties) {}

    /**
     * Shared error for structurally invalid calendar text; callers throw it or pass it to
     * orElseThrow.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Die Datei enthält keine gültigen iCalendar-Termine.");
    }
    /**
     * Upper bound on the estimated text size of rebuilt date properties, 64 MiB of characters.
     */
    private static final long MAX_EXPANDED_DATE_WORK = 64L * 1024 * 1024;

    /**
     * Identity of one VEVENT: UID, raw recurrence id, VALUE type and RECURRENCE-ID TZID, the last
     * three empty for a master. Value equality drives indexOf and the list comparisons after
     * edits.
     */
    public static final class DocumentComponent {
        private final String uid;
        private final String recurrenceId;
        private final String valueType;
        private final String timeZone;
        public DocumentComponent(String uid, String recurrenceId, String valueType, String timeZone) { this.uid = uid; this.recurrenceId = recurrenceId; this.valueType = valueType; this.timeZone = timeZone; }
        public String uid() { return uid; } public String recurrenceId() { return recurrenceId; } public String valueType() { return valueType; } public String timeZone() { return timeZone; }
        @Override public boolean equals(Object value) { return value instanceof DocumentComponent item && Objects.equals(uid, item.uid) && Objects.equals(recurrenceId, item.recurrenceId) && Objects.equals(valueType, item.valueType) && Objects.equals(timeZone, item.timeZone); }
        @Override public int hashCode() { return Objects.hash(uid, recurrenceId, valueType, timeZone); }
        @Override public String toString() { return "DocumentComponent[" + "uid=" + uid + ", recurrenceId=" + recurrenceId + ", valueType=" + valueType + ", timeZone=" + timeZone + "]"; }
    }

    /**
     * Cancellation data: sequence, UTC stamp or empty text, and comment text.
     */
    public static final class Cancellation {
        private final int sequence;
        private final String stamp;
        private final String comment;
        public Cancellation(int sequence, String stamp, String comment) { this.sequence = sequence; this.stamp = stamp; this.comment = comment; }
        public int sequence() { return sequence; } public String stamp() { return stamp; } public String comment() { return comment; }
        @Override public boolean equals(Object value) { return value instanceof Cancellation item && sequence == item.sequence && Objects.equals(stamp, item.stamp) && Objects.equals(comment, item.comment); }
        @Override public int hashCode() { return Objects.hash(sequence, stamp, comment); }
        @Override public String toString() { return "Cancellation[" + "sequence=" + sequence + ", stamp=" + stamp + ", comment=" + comment + "]"; }
    }

    /**
     * A read event with its raw RDATE and EXDATE lines and its RECURRENCE-ID TZID; normalized
     * overrides carry empty strings for both.
     */
    public static final class FileEvent {
        private final CalendarEventInfo event; private final String recurrenceProperties; private final String recurrenceZone;
        public FileEvent(CalendarEventInfo event, String recurrenceProperties, String recurrenceZone) { this.event = event; this.recurrenceProperties = recurrenceProperties; this.recurrenceZone = recurrenceZone; }
        public CalendarEventInfo event() { return event; } public String recurrenceProperties() { return recurrenceProperties; } public String recurrenceZone() { return recurrenceZone; }
        @Override public boolean equals(Object value) { return value instanceof FileEvent item && Objects.equals(event, item.event) && Objects.equals(recurrenceProperties, item.recurrenceProperties) && Objects.equals(recurrenceZone, item.recurrenceZone); }
        @Override public int hashCode() { return Objects.hash(event, recurrenceProperties, recurrenceZone); }
        @Override public String toString() { return "FileEvent[" + "event=" + event + ", recurrenceProperties=" + recurrenceProperties + ", recurrenceZone=" + recurrenceZone + "]"; }
    }

    /**
     * Event to write, with raw recurrence lines, normalized recurrence id and an optional
     * cancellation.
     */
    public static final class ExportEvent {
        private final CalendarEventPayload event; private final String recurrenceProperties; private final String recurrenceId; private final Cancellation cancellation;
        public ExportEvent(CalendarEventPayload event, String recurrenceProperties, String recurrenceId, Cancellation cancellation) { this.event = event; this.recurrenceProperties = recurrenceProperties; this.recurrenceId = recurrenceId; this.cancellation = cancellation; }
        public CalendarEventPayload event() { return event; } public String recurrenceProperties() { return recurrenceProperties; } public String recurrenceId() { return recurrenceId; } public Cancellation cancellation() { return cancellation; }
        @Override public boolean equals(Object value) { return value instanceof ExportEvent item && Objects.equals(event, item.event) && Objects.equals(recurrenceProperties, item.recurrenceProperties) && Objects.equals(recurrenceId, item.recurrenceId) && Objects.equals(cancellation, item.cancellation); }
        @Override public int hashCode() { return Objects.hash(event, recurrenceProperties, recurrenceId, cancellation); }
        @Override public String toString() { return "ExportEvent[" + "event=" + event + ", recurrenceProperties=" + recurrenceProperties + ", recurrenceId=" + recurrenceId + ", cancellation=" + cancellation + "]"; }
    }

    /**
     * Calendar text after scheduling preparation and the agent: SERVER, CLIENT or NONE.
     */
    public static final class OriginalReplyScheduling { private final String text; private final String agent; public OriginalReplyScheduling(String text, String agent) { this.text = text; this.agent = agent; } public String text() { return text; } public String agent() { return agent; } @Override public boolean equals(Object value) { return value instanceof OriginalReplyScheduling item && Objects.equals(text, item.text) && Objects.equals(agent, item.agent); } @Override public int hashCode() { return Objects.hash(text, agent); } @Override public String toString() { return "OriginalReplyScheduling[" + "text=" + text + ", agent=" + agent + "]"; } }
    /**
     * A reminder change: null previous adds, null minutes deletes, both null or a negative value
     * are refused.
     */
    public static final class OriginalReminderChange { private final Integer previousMinutes; private final Integer minutes; public OriginalReminderChange(Integer previousMinutes, Integer minutes) { if (previousMinutes == null && minutes == null || previousMinutes != null && previousMinutes.intValue() < 0 || minutes != null && minutes.intValue() < 0) throw new IllegalArgumentException("Invalid reminder change"); this.previousMinutes = previousMinutes; this.minutes = minutes; } public Integer previousMinutes() { return previousMinutes; } public Integer minutes() { return minutes; } @Override public boolean equals(Object value) { return value instanceof OriginalReminderChange item && Objects.equals(previousMinutes, item.previousMinutes) && Objects.equals(minutes, item.minutes); } @Override public int hashCode() { return Objects.hash(previousMinutes, minutes); } @Override public String toString() { return "OriginalReminderChange[" + "previousMinutes=" + previousMinutes + ", minutes=" + minutes + "]"; } }
    /**
     * An event chosen for export, optionally under a new standalone UID and with cancellation
     * data.
     */
    public static final class OriginalExportSelection {
        private final DocumentComponent component; private final String standaloneUid; private final Cancellation cancellation;
        public OriginalExportSelection(DocumentComponent component, String standaloneUid, Cancellation cancellation) { this.component = component; this.standaloneUid = standaloneUid; this.cancellation = cancellation; }
        public DocumentComponent component() { return component; } public String standaloneUid() { return standaloneUid; } public Cancellation cancellation() { return cancellation; }
        @Override public boolean equals(Object value) { return value instanceof OriginalExportSelection item && Objects.equals(component, item.component) && Objects.equals(standaloneUid, item.standaloneUid) && Objects.equals(cancellation, item.cancellation); }
        @Override public int hashCode() { return Objects.hash(component, standaloneUid, cancellation); }
        @Override public String toString() { return "OriginalExportSelection[" + "component=" + component + ", standaloneUid=" + standaloneUid + ", cancellation=" + cancellation + "]"; }
    }
    /**
     * One source document for export; an empty interpretation zone means the current context zone.
     */
    public static final class OriginalExportPart {
        private final String documentId; private final String text; private final List<OriginalExportSelection> selected; private final boolean generated; private final String interpretationTimeZone;
        public OriginalExportPart(String documentId, String text, List<OriginalExportSelection> selected, boolean generated) { this(documentId, text, selected, generated, ""); }
        public OriginalExportPart(String documentId, String text, List<OriginalExportSelection> selected, boolean generated, String interpretationTimeZone) { this.documentId = documentId; this.text = text; this.selected = selected; this.generated = generated; this.interpretationTimeZone = interpretationTimeZone; }
        public String documentId() { return documentId; } public String text() { return text; } public List<OriginalExportSelection> selected() { return selected; } public boolean generated() { return generated; } public String interpretationTimeZone() { return interpretationTimeZone; }
        @Override public boolean equals(Object value) { return value instanceof OriginalExportPart item && generated == item.generated && Objects.equals(documentId, item.documentId) && Objects.equals(text, item.text) && Objects.equals(selected, item.selected) && Objects.equals(interpretationTimeZone, item.interpretationTimeZone); }
        @Override public int hashCode() { return Objects.hash(documentId, text, selected, generated, interpretationTimeZone); }
        @Override public String toString() { return "OriginalExportPart[" + "documentId=" + documentId + ", text=" + text + ", selected=" + selected + ", generated=" + generated + ", interpretationTimeZone=" + interpretationTimeZone + "]"; }
    }

    /**
     * A direct child of a calendar: upper-cased kind and unfolded CRLF text including its BEGIN
     * and END lines.
     */
    private static final class Component {
        private final String kind; private final String text; private Component(String kind, String text) { this.kind = kind; this.text = text; }
        public String kind() { return kind; } public String text() { return text; }
        @Override public boolean equals(Object value) { return value instanceof Component item && Objects.equals(kind, item.kind) && Objects.equals(text, item.text); }
        @Override public int hashCode() { return Objects.hash(kind, text); }
        @Override public String toString() { return "Component[" + "kind=" + kind + ", text=" + text + "]"; }
    }

    /**
     * Zones and events written as a calendar of their own by appendTo.
     */
    private static final class ExportCalendar {
        private final Map<String, String> timezones; private final List<String> events; private ExportCalendar(Map<String, String> timezones, List<String> events) { this.timezones = timezones; this.events = events; }
        public Map<String, String> timezones() { return timezones; } public List<String> events() { return events; }
        @Override public boolean equals(Object value) { return value instanceof ExportCalendar item && Objects.equals(timezones, item.timezones) && Objects.equals(events, item.events); }
        @Override public int hashCode() { return Objects.hash(timezones, events); }
        @Override public String toString() { return "ExportCalendar[" + "timezones=" + timezones + ", events=" + events + "]"; }
        void appendTo(StringBuilder buffer) { buffer.append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Example//Calendar//DE\r\n"); timezones.values().forEach(buffer::append); events.forEach(buffer::append); buffer.append("END:VCALENDAR\r\n"); }
    }

    /**
     * Edited event text and generated zone definitions to add if the event refers to them.
     */
    private static final class ComponentEdit { private final String text; private final Map<String, String> zones; private ComponentEdit(String text, Map<String, String> zones) { this.text = text; this.zones = zones; }
        public String text() { return text; } public Map<String, String> zones() { return zones; }
        @Override public boolean equals(Object value) { return value instanceof ComponentEdit item && Objects.equals(text, item.text) && Objects.equals(zones, item.zones); } @Override public int hashCode() { return Objects.hash(text, zones); } @Override public String toString() { return "ComponentEdit[" + "text=" + text + ", zones=" + zones + "]"; } }

    /**
     * Edited calendar text and the new sequence of the occurrence.
     */
    static final class OccurrenceEdit {
        private final String calendar; private final int sequence; OccurrenceEdit(String calendar, int sequence) { this.calendar = calendar; this.sequence = sequence; }
        public String calendar() { return calendar; }
        public int sequence() { return sequence; }
        @Override public boolean equals(Object value) { return value instanceof OccurrenceEdit item && sequence == item.sequence && Objects.equals(calendar, item.calendar); }
        @Override public int hashCode() { return Objects.hash(calendar, sequence); }
        @Override public String toString() { return "OccurrenceEdit[" + "calendar=" + calendar + ", sequence=" + sequence + "]"; }
    }

    /**
     * Extra property blocks and end zones for a native export, read by index while writing.
     */
    private static final class NativeExport { private final List<String> properties; private final List<String> endZones; private NativeExport(List<String> properties, List<String> endZones) { this.properties = properties; this.endZones = endZones; } public List<String> properties() { return properties; } public List<String> endZones() { return endZones; }
        @Override public boolean equals(Object value) { return value instanceof NativeExport item && Objects.equals(properties, item.properties) && Objects.equals(endZones, item.endZones); } @Override public int hashCode() { return Objects.hash(properties, endZones); } @Override public String toString() { return "NativeExport[" + "properties=" + properties + ", endZones=" + endZones + "]"; } }

    /**
     * Native master calendar text and the starts of children created natively.
     */
    private static final class NativeDateOverlay { private final String master; private final Set<Long> children; private NativeDateOverlay(String master, Set<Long> children) { this.master = master; this.children = children; } public String master() { return master; } public Set<Long> children() { return children; } @Override public boolean equals(Object value) { return value instanceof NativeDateOverlay item && Objects.equals(master, item.master) && Objects.equals(children, item.children); } @Override public int hashCode() { return Objects.hash(master, children); } @Override public String toString() { return "NativeDateOverlay[" + "master=" + master + ", children=" + children + "]"; } }
}
