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

public final class CalendarFileCodec {

	@FunctionalInterface
	public interface CalendarOperation<T>
	{
		T run()
				throws Exception;
	}

	private static final String HEADER = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n";
	private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'")
			.withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss");
	private static final ThreadLocal<Instant> ORIGINAL_EDIT_TIME = new ThreadLocal<>();
	private static final Set<String> TIMEZONE_PROPERTIES = Set.of("DTSTART", "DTEND", "RECURRENCE-ID", "RDATE", "EXDATE");

	private CalendarFileCodec()
	{
	}

	public static <T> T withOriginalEditTime(long epochMillis, CalendarOperation<T> operation)
			throws Exception
	{
		// Accepts only whole seconds, since the UTC pattern has no fraction field, and values up
		// to 253402300799000, the last second of year 9999, so "uuuu" always prints four digits.
		if (epochMillis <= 0 || epochMillis > 253402300799000L || epochMillis % 1000 != 0)
			throw new IllegalArgumentException("Invalid original edit time");
		// The previous value is saved so that nested calls restore the outer fixed time rather
		// than clearing it.
		Instant previous = ORIGINAL_EDIT_TIME.get();
		ORIGINAL_EDIT_TIME.set(Instant.ofEpochMilli(epochMillis));
		try
		{
			return operation.run();
		}
		finally
		{
			// Removing instead of setting null keeps no value bound to a thread that is reused for
			// later work.
			if (previous == null)
				ORIGINAL_EDIT_TIME.remove();
			else
				ORIGINAL_EDIT_TIME.set(previous);
		}
	}

	private static Instant originalEditNow()
	{
		Instant fixed = ORIGINAL_EDIT_TIME.get();
		return fixed == null ? Instant.now() : fixed;
	}

	public static <T> T withTimeZoneContext(String context, CalendarOperation<T> operation)
			throws Exception
	{
		return CalendarParsingContext.with(requireDefaultTimeZone(context), operation);
	}

	public static String normalizeTimeZoneContext(String value)
	{
		return requireDefaultTimeZone(value).getId();
	}

	public static String requestUidForContext(String input)
	{
		HashSet<String> uids = new HashSet<>();
		for (Component component : calendarComponents(input.startsWith("\uFEFF") ? input.substring(1) : input))
		{
			if (!component.kind.equals("VEVENT"))
				continue;
			if (eventFields(component.text).getOrDefault("UID", Collections.emptyList()).size() != 1)
				throw invalid();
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

	public static String forCalDavResource(String input)
			throws Exception
	{
		List<DocumentComponent> keys = originalContainerComponents(input);
		if (keys.isEmpty() || keys.stream().map(DocumentComponent::uid).distinct().count() != 1)
			throw invalid();
		List<PhysicalComponent> physical = physicalComponents(input);
		List<Component> parsed = calendarComponents(input.startsWith("\uFEFF") ? input.substring(1) : input);
		// The physical offsets are only used if the raw scan sees the same component kinds in the
		// same order as the parser.
		if (!physical.stream().map(PhysicalComponent::kind).toList()
				.equals(parsed.stream().map(component -> component.kind).toList()))
			throw invalid();
		StringBuilder output = new StringBuilder();
		int offset = 0;
		for (PhysicalComponent component : physical)
		{
			// METHOD is stripped only from the text between components; VEVENT and VTIMEZONE
			// blocks are copied byte for byte, and any other component is dropped.
			output.append(withoutCalendarMethod(input.substring(offset, component.start)));
			if (component.kind.equals("VEVENT") || component.kind.equals("VTIMEZONE"))
				output.append(input, component.start, component.end);
			offset = component.end;
		}
		output.append(withoutCalendarMethod(input.substring(offset)));
		String projected = output.toString();
		// The projection must yield exactly the same identity keys, in the same order, as the
		// input.
		if (!originalContainerComponents(projected).equals(keys))
			throw invalid();
		// The projection is parsed again, so a dropped component cannot leave behind any component
		// kind other than VEVENT or VTIMEZONE.
		if (calendarComponents(projected.startsWith("\uFEFF") ? projected.substring(1) : projected).stream()
				.anyMatch(component -> !component.kind.equals("VEVENT") && !component.kind.equals("VTIMEZONE")))
			throw invalid();
		return projected;
	}

	public static String copyOriginalFamily(String input, String newUid)
			throws Exception
	{
		String original = forCalDavResource(input);
		List<DocumentComponent> keys = originalDocumentComponents(original);
		// The new UID must be non-blank, at most 200 chars, free of control characters and
		// different from the current UID, and the family must have exactly one master.
		if (newUid == null || newUid.isBlank() || newUid.length() > 200 || newUid.equals(keys.get(0).uid())
				|| newUid.chars().anyMatch(c -> c < 0x20 || c == 0x7f)
				|| keys.stream().filter(key -> key.recurrenceId().isEmpty()).count() != 1)
			throw invalid();
		StringBuilder output = new StringBuilder();
		int offset = 0;
		for (PhysicalEvent event : physicalEvents(original))
		{
			output.append(original, offset, event.start);
			output.append(replaceComponentProperty(original.substring(event.start, event.end), "UID",
					originalExportText(newUid), false));
			offset = event.end;
		}
		output.append(original, offset, original.length());
		String copied = output.toString();
		// Expected keys are the originals in the same order, with only the UID swapped.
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
				// On a continuation line the leading space or tab is skipped, so the property name
				// is read from the unfolded logical line.
				logical.append(segment, (continuation ? 1 : 0) + offset, end);
				offset = end;
				if (offset < segment.length())
				{
					// Handles CRLF, a lone CR or a lone LF as one line break.
					int nextOffset = offset + 1;
					if (segment.charAt(offset) == '\r' && nextOffset < segment.length()
							&& segment.charAt(nextOffset) == '\n')
						nextOffset++;
					offset = nextOffset;
				}
				continuation = offset < segment.length()
						&& (segment.charAt(offset) == ' ' || segment.charAt(offset) == '\t');
			}while (continuation);
			// The name is the text before the first ';' or ':' and is compared case-insensitively;
			// kept lines are copied with their original breaks and folding.
			if (!logical.toString().split("[;:]", 2)[0].equalsIgnoreCase("METHOD"))
				result.append(segment, start, offset);
		}
		return result.toString();
	}

	public static List<FileEvent> readMailImport(String input)
			throws Exception
	{
		// The limit is on UTF-8 bytes (32 MiB), not chars.
		if (input.getBytes(StandardCharsets.UTF_8).length > 33_554_432)
			throw invalid();
		// Only files with no METHOD or with METHOD:PUBLISH are accepted.
		if (ICalendarInvitationParser.parseAll(input, true).stream()
				.anyMatch(item -> !item.getMethod().isBlank() && !item.getMethod().equalsIgnoreCase("PUBLISH")))
			throw invalid();
		List<DocumentComponent> keys = generatedExportComponents(input);
		if (keys.isEmpty() || keys.stream().map(DocumentComponent::uid).distinct().count() != 1)
			throw invalid();
		String document = CalDavMailFileImporter.withoutServerScheduling(input);
		// If a master is present the whole family is read. Otherwise exactly one override is
		// allowed, and it is treated as a received request.
		if (keys.stream().anyMatch(key -> key.recurrenceId.isBlank()))
			return read(document);
		if (keys.size() != 1)
			throw invalid();
		return List.of(readReceivedRequest(document));
	}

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
		// If the incoming data has a master, every stored component with this UID is replaced.
		// Otherwise only the override that matches the incoming RECURRENCE-ID is replaced.
		boolean wholeFamily = newKeys.stream().anyMatch(key -> key.recurrenceId.isBlank());
		FileEvent master = oldEvents.stream()
				.filter(event -> event.event.getUid().equals(expectedUid)
						&& event.event.getRecurrenceId().isBlank())
				.findFirst().orElseThrow(CalendarFileCodec::invalid);
		for (FileEvent item : newEvents)
		{
			String oldOrganizer = master.event.getOrganizer();
			String nextOrganizer = item.event.getOrganizer();
			// A blank organizer on either side does not block the merge; two non-blank organizers
			// must match, ignoring case.
			if (!oldOrganizer.isBlank() && !nextOrganizer.isBlank() && !oldOrganizer.equalsIgnoreCase(nextOrganizer))
				throw new IllegalArgumentException("The calendar file belongs to a different organizer.");
		}
		String occurrence = newEvents.get(0).event.getRecurrenceId();
		// An override-only import needs exactly one event with a RECURRENCE-ID and a master that
		// has either an RRULE or recurrence properties ('&&' binds before '||').
		if (!wholeFamily && (newEvents.size() != 1 || occurrence.isBlank()
				|| master.event.getRecurrenceRule().isBlank() && master.recurrenceProperties.isBlank()))
			throw invalid();
		ArrayList<OriginalExportSelection> keep = new ArrayList<>();
		// Index i of oldKeys is used to look up oldEvents, so both lists must list the components
		// in the same document order.
		for (int i = 0; i < oldKeys.size(); i++)
		{
			DocumentComponent key = oldKeys.get(i);
			boolean replaced = key.uid.equals(expectedUid)
					&& (wholeFamily || oldEvents.get(i).event.getRecurrenceId().equals(occurrence));
			if (!replaced)
				keep.add(new OriginalExportSelection(key, "", null));
		}
		List<OriginalExportSelection> incomingSelections = newKeys.stream()
				.map(key -> new OriginalExportSelection(key, "", null)).toList();
		RawExport result = exportOriginalDocuments(
				List.of(new OriginalExportPart("mail-import", current, keep, false),
						new OriginalExportPart("mail-import", CalDavMailFileImporter.withoutServerScheduling(incoming),
								incomingSelections, true)));
		List<FileEvent> after = read(result.icalendar);
		// Every kept and incoming component must survive the export as its own event.
		if (after.size() != keep.size() + incomingSelections.size())
			throw invalid();
		return result.icalendar;
	}

	public static List<DocumentComponent> originalDocumentComponents(String input)
			throws Exception
	{
		List<DocumentComponent> result = originalContainerComponents(input);
		if (result.isEmpty())
			throw invalid();
		return result;
	}

	public static List<DocumentComponent> originalDocumentComponents(String input, String defaultTimeZone)
			throws Exception
	{
		List<DocumentComponent> result = originalContainerComponents(input, defaultTimeZone);
		if (result.isEmpty())
			throw invalid();
		return result;
	}

	public static List<DocumentComponent> originalContainerComponents(String input)
			throws Exception
	{
		return containerComponents(input, false);
	}

	public static List<DocumentComponent> originalContainerComponents(String input, String defaultTimeZone)
			throws Exception
	{
		return containerComponents(input, false, requireDefaultTimeZone(defaultTimeZone));
	}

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

	private static List<DocumentComponent> containerComponents(String input, boolean generated, ZoneId defaultTimeZone)
			throws Exception
	{
		List<Component> components = calendarComponents(input.startsWith("\uFEFF") ? input.substring(1) : input);
		Map<String, String> offsets = fixedTimezoneOffsets(components);
		// Generated exports validate each VEVENT on its own. Original documents are validated as
		// one calendar object, and only if they contain a VEVENT.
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
			// Each VEVENT needs exactly one UID and at most one RECURRENCE-ID.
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
				String left = recurrence.substring(0, ICalendarInvitationParser.valueSeparator(recurrence));
				String typeName = ICalendarInvitationParser.parameter(left, "VALUE");
				// A RECURRENCE-ID without a VALUE parameter is treated as DATE-TIME.
				if (typeName.isBlank())
					typeName = "DATE-TIME";
				type = typeName.toUpperCase(Locale.ROOT);
				zone = ICalendarInvitationParser.parameter(left, "TZID");
				if (value.isBlank())
					throw invalid();
				if (type.equals("DATE"))
				{
					// DATE takes exactly eight digits and no TZID.
					if (!value.matches("[0-9]{8}") || !zone.isBlank())
						throw invalid();
				} else if (type.equals("DATE-TIME"))
				{
					// DATE-TIME takes eight digits, 'T', six digits and an optional 'Z'; a UTC
					// value with 'Z' must not also carry a TZID.
					if (!value.matches("[0-9]{8}T[0-9]{6}Z?") || (value.endsWith("Z") && !zone.isBlank()))
						throw invalid();
				} else
					throw invalid();
			}
			// A master gets a key with empty recurrence, type and zone.
			DocumentComponent key = new DocumentComponent(uid, value, type, zone);
			// Two VEVENTs with the same UID, recurrence value, type and zone make the document
			// invalid.
			if (!unique.add(key))
				throw invalid();
			result.add(key);
		}
		return List.copyOf(result);
	}

	static String editMaster(String input, CalendarEventPayload edited)
			throws Exception
	{
		List<CalendarInvitation> invitations = ICalendarInvitationParser.parseAll(input, true);
		List<CalendarInvitation> matches = invitations.stream()
				.filter(item -> item.getUid().equals(edited.getUid()) && item.getRecurrenceId().isBlank()).toList();
		if (matches.size() != 1)
			throw new IllegalArgumentException("Der ursprüngliche Serienstamm ist nicht eindeutig vorhanden.");
		CalendarEventInfo old = new CalendarEventInfo(matches.get(0));
		// The edit must carry exactly the stored SEQUENCE plus one. Otherwise the version has
		// moved on and the stored sequence is reported.
		if (old.getSequence() + 1L != edited.getSequence())
			throw new CalendarEventVersionChangedException(edited.getUid(), edited.getSequence() - 1L, old.getSequence());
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
		// The master text is replaced inside the unfolded input and the result is folded again, so
		// the master has to appear verbatim after unfolding.
		return fold(new StringBuilder(ICalendarInvitationParser.unfold(input).replace(master, updated)));
	}

	static SelectedOccurrenceEdit editSelectedOccurrence(String input, CalendarEventPayload edited, String recurrenceId)
			throws Exception
	{
		// A single occurrence cannot carry its own RRULE.
		if (recurrenceId == null || recurrenceId.isBlank() || !edited.getRecurrenceRule().isBlank())
			throw invalid();
		List<DocumentComponent> identities = originalDocumentComponents(input);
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
			matches = selectedOccurrenceIdentities(originalDocumentComponents(source), edited.getUid(), recurrenceId,
					edited.getTimeZoneId());
		}
		if (matches.size() != 1)
			throw invalid();
		DocumentComponent identity = matches.get(0);
		String result = editOriginalComponent(source, identity, edited);
		// The identity index is also the VEVENT index, because both lists follow the order of the
		// components in the document.
		int index = originalDocumentComponents(result).indexOf(identity);
		List<Component> components = calendarComponents(result);
		String zones = components.stream().filter(component -> component.kind.equals("VTIMEZONE"))
				.map(component -> component.text).collect(Collectors.joining());
		String target = components.stream().filter(component -> component.kind.equals("VEVENT")).toList().get(index).text;
		// The target is parsed as a standalone calendar that includes every VTIMEZONE, so that its
		// TZID references resolve.
		List<CalendarInvitation> invitations = ICalendarInvitationParser.parseAll(
				HEADER + zones + target + "END:VCALENDAR\r\n", true);
		if (invitations.size() != 1)
			throw invalid();
		return new SelectedOccurrenceEdit(result, invitations.get(0));
	}

	private static List<DocumentComponent> selectedOccurrenceIdentities(List<DocumentComponent> identities,
			String uid, String recurrenceId, String zone)
	{
		List<DocumentComponent> candidates = identities.stream()
				.filter(key -> key.uid().equals(uid) && !key.recurrenceId().isEmpty()).toList();
		// An exact RECURRENCE-ID string match wins. Equivalent instants in other zones are matched
		// only if no exact match exists.
		List<DocumentComponent> exact = candidates.stream().filter(key -> key.recurrenceId().equals(recurrenceId))
				.toList();
		if (!exact.isEmpty())
			return exact;
		return candidates.stream()
				.filter(key -> CalendarMailDavService.sameRecurrence(key.recurrenceId(), key.timeZone(), recurrenceId,
						zone))
				.toList();
	}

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

	public static String retargetOriginalMasterDates(String input, DocumentComponent identity,
			CalendarEventPayload edited, String nativeMaster, Set<Long> actualChildren)
			throws Exception
	{
		// Only the series master, whose key has an empty recurrence ID, can have its dates
		// retargeted.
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

	public static String editOriginalTeamComponent(String input, DocumentComponent identity,
			CalendarEventPayload edited, int expectedSequence)
			throws Exception
	{
		return editOriginalComponent(input, identity, edited, false, null, Integer.valueOf(expectedSequence));
	}

}
