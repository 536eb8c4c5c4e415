package de.teltedex.caldavmail.protocol;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class CalendarFileCodec {
	private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss");
	private static final Set<String> TIMEZONE_PROPERTIES = Set.of("DTSTART", "DTEND", "RECURRENCE-ID", "RDATE", "EXDATE");

	private static String propertyAt(String name, String template, long epoch, ZoneId zone, boolean allDay) {
		Instant instant = Instant.ofEpochMilli(epoch);
		if (allDay)
			return name + ";VALUE=DATE:" + DateTimeFormatter.BASIC_ISO_DATE.format(instant.atZone(zone).toLocalDate());
		// A template value ending in "Z" keeps the UTC form, and other values are written as local
		// time in the zone.
		if (template.endsWith("Z"))
			return name + ":" + UTC.format(instant);
		String tzid = ICalendarInvitationParser
				.parameter(template.substring(0, ICalendarInvitationParser.valueSeparator(template)), "TZID");
		// Carets are doubled first, so the carets added for quotes and newlines are not doubled
		// again; a"b becomes a^'b. A blank TZID leaves a floating local time.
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
					// Each STANDARD or DAYLIGHT part needs a local DTSTART and equal from and to
					// offsets. Every part must also match the offset of the earlier parts, or the
					// zone is not fixed.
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
		// The offset is normalised through ZoneOffset: "+013000" gives "+0130", and "+0000" gives
		// "Z". A zone with no STANDARD or DAYLIGHT part keeps a null offset and yields null.
		return offset != null && offset.matches("[+-][0-9]{4}([0-9]{2})?") ? ZoneOffset.of(offset).getId().replace(":", "") : null;
	}

	private static String mapTimezoneParameter(String line, Function<String, String> mapping) {
		int colon = ICalendarInvitationParser.valueSeparator(line);
		if (colon <= 0) return line;
		String left = line.substring(0, colon);
		String zone = ICalendarInvitationParser.parameter(left, "TZID");
		if (zone.isBlank()) return line;
		String replacement = mapping.apply(zone);
		return replacement == null ? line : ICalendarInvitationParser.withParameter(left, "TZID", replacement) + line.substring(colon);
	}

	static RawExport exportResources(List<String> resources) {
		LinkedHashMap<String, String> timezones = new LinkedHashMap<>();
		ArrayList<String> events = new ArrayList<>();
		ArrayList<ExportCalendar> calendars = new ArrayList<>();
		boolean conflictingTimezones = false;
		for (String resource : resources) {
			List<Component> components = calendarComponents(resource);
			List<String> resourceEvents = components.stream().filter(candidate -> candidate.kind().equals("VEVENT")).map(Component::text).toList();
			// Every resource must contribute at least one VEVENT.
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
				// The first definition of a TZID across resources is kept. A later, different one
				// only sets the flag, while within a single resource a different one is an error.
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
		// The count covers all events, whether they are written as one calendar or several.
		return new RawExport(fold(result), events.size());
	}

	public static List<FileEvent> read(String input) throws Exception {
		return read(input, CalendarParsingContext.zone());
	}

	public static List<FileEvent> read(String input, String defaultTimeZone) throws Exception {
		return read(input, requireDefaultTimeZone(defaultTimeZone));
	}

	private static ZoneId requireDefaultTimeZone(String value) {
		if (value == null || value.isBlank())
			throw new IllegalArgumentException("Kalender-Zeitzonenkontext fehlt.");
		try {
			return ZoneId.of(value.trim());
		} catch (DateTimeException invalidZone) {
			// The untrimmed value is passed here, after ZoneId.of rejected the trimmed one.
			return CalendarTimeZones.resolve(value);
		}
	}

	private static List<FileEvent> read(String input, ZoneId defaultTimeZone) throws Exception {
		ArrayList<FileEvent> events = new ArrayList<>();
		for (List<Component> components : calendarObjects(input))
			events.addAll(readCalendarObject(components, defaultTimeZone));
		if (events.isEmpty())
			throw invalid();
		// An input with no events at all is rejected. Otherwise an unmodifiable copy is returned.
		return List.copyOf(events);
	}

	static Map<String, String> fixedTimezoneOffsets(String timeZoneComponents) {
		if (timeZoneComponents.isBlank()) return Collections.emptyMap();
		// The bare components are wrapped in a minimal VCALENDAR so that calendarComponents can
		// parse them.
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
			// A TZID defined twice in one calendar object is invalid, even with identical text.
			if (!zoneIds.add(id)) throw invalid();
			String offset = fixedTimezoneOffset(item.text());
			// Only zones with a constant offset are mapped; the others keep their TZID.
			if (offset != null) fixedOffsets.put(id, offset);
		}
		return fixedOffsets;
	}

	private static List<FileEvent> readCalendarObject(List<Component> components) throws Exception {
		return readCalendarObject(components, CalendarParsingContext.zone());
	}

	private static List<FileEvent> readCalendarObject(List<Component> components, ZoneId defaultTimeZone) throws Exception {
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
			// An override needs a master with an RRULE or with RDATE/EXDATE lines. The first
			// master for a UID wins.
			if (master == null || master.event.getRecurrenceRule().isBlank() && master.recurrenceProperties.isBlank())
				throw invalid();
			// An 8-character RECURRENCE-ID is a date, and a date is allowed exactly when the
			// master is all-day.
			if (event.getRecurrenceId().length() == 8 != master.event.isAllDay()) throw invalid();
			ZoneId zone = CalendarTimeZones
					.resolve(item.recurrenceZone.isBlank() ? master.event.getTimeZoneId() : item.recurrenceZone);
			Instant original = CalDavEventReader.parseCalendarInstant(event.getRecurrenceId(), zone).orElseThrow(
					CalendarFileCodec::invalid);
			String recurrenceId;
			if (master.event.isAllDay()) {
				// Overrides are keyed by a normalised id: a date in the zone for all-day masters,
				// else UTC. For example, 20240310T090000 in Europe/Berlin becomes
				// 20240310T080000Z.
				recurrenceId = DateTimeFormatter.BASIC_ISO_DATE.format(original.atZone(zone).toLocalDate());
			} else {
				recurrenceId = UTC.format(original);
			}
			// The override is emitted with empty recurrence properties and an empty recurrence
			// zone.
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
				// Depth is raised before the check and lowered after it. This makes the VEVENT's
				// own BEGIN/END lines depth 1, so nested components such as alarms keep their
				// TZIDs.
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
		for (String line : component.split("\\R")) {
			String upper = line.toUpperCase(Locale.ROOT);
			if (upper.startsWith("BEGIN:"))
				depth++;
			else if (upper.startsWith("END:"))
				depth--;
			else if (depth == 1 && !line.isBlank()) {
				int colon = ICalendarInvitationParser.valueSeparator(line);
				if (colon <= 0) throw invalid();
				String left = line.substring(0, colon);
				String property = left.split(";", 2)[0].toUpperCase(Locale.ROOT);
				if (property.equals("EXRULE")) throw unsupportedRecurrence();
				if (property.equals("RRULE")) {
					if (hasRule) throw invalid();
					validateRule(line.substring(colon + 1).toUpperCase(Locale.ROOT));
					hasRule = true;
				}
				if (property.equals("RECURRENCE-ID")) {
					if (!ICalendarInvitationParser.parameter(left, "RANGE").isBlank()) throw unsupportedRecurrence();
					// The RECURRENCE-ID's TZID is kept so it can be resolved later against the
					// master.
					recurrenceZone = ICalendarInvitationParser.parameter(left, "TZID");
				}
				if (property.equals("RDATE") || property.equals("EXDATE")) {
					String zone = ICalendarInvitationParser.parameter(left, "TZID");
					// The resolved zone is discarded; the call only checks the TZID.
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
		// parseFileEvent expects a whole calendar, so the single event is wrapped.
		String wrapper = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n" + component + "END:VCALENDAR\r\n";
		CalendarInvitation event = ICalendarInvitationParser.parseFileEvent(wrapper, defaultTimeZone);
		// An end before the start is rejected, as is a count of more than 20 attachments.
		if (event.getEndEpochMillis() < event.getStartEpochMillis() || event.getAttachments().size() > 20) throw invalid();
		// An override that itself carries RRULE, RDATE or EXDATE is rejected.
		if (!event.getRecurrenceId().isBlank() && (hasRule || recurrenceProperties.length() != 0))
			throw unsupportedRecurrence();
		validateRecurrenceDates(recurrenceProperties.toString(), event);
		return new FileEvent(new CalendarEventInfo(event), recurrenceProperties.toString(), recurrenceZone);
	}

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
				// Each value must have the same date or date-time form as the event's start.
				if (period[0].length() == 8 != event.isAllDay()) throw invalid();
				Instant start = CalDavEventReader.parseCalendarInstant(period[0], zone).orElseThrow(CalendarFileCodec::invalid);
				if (period.length == 2) {
					// Periods are accepted only on timed events, on RDATE with VALUE=PERIOD, and
					// only when the end falls after the start.
					if (event.isAllDay() || !left.toUpperCase(Locale.ROOT).startsWith("RDATE;")
							|| !"PERIOD".equalsIgnoreCase(ICalendarInvitationParser.parameter(left, "VALUE")))
						throw invalid();
					Instant end = CalDavEventReader.periodEnd(start, period[1], zone);
					if (end == null || !end.isAfter(start)) throw invalid();
				}
			}
		}
	}

	private static void validateRule(String rule) {
		HashMap<String, String> parts = new HashMap<>();
		for (String item : rule.split(";", -1)) {
			String[] value = item.split("=", 2);
			// Because of the -1 limit, a trailing ";" yields an empty part and fails, so
			// "FREQ=DAILY;" is invalid. Repeated keys and empty values fail too.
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
		// COUNT and UNTIL together make the rule invalid.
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
			// Yearly rules allow week ordinals up to ±53 and monthly rules up to ±5. Other
			// frequencies take bare weekdays only.
			String ordinal = yearly ? "(?:[+-]?(?:0?[1-9]|[1-4][0-9]|5[0-3]))?"
					: "MONTHLY".equals(parts.get("FREQ")) ? "(?:[+-]?[1-5])?" : "";
			for (String item : parts.get("BYDAY").split(",", -1))
				if (!item.matches(ordinal + day)) throw invalid();
		}
		for (String key : List.of("BYMONTHDAY", "BYSETPOS")) {
			if (!parts.containsKey(key)) continue;
			// BYSETPOS reaches ±366 only for yearly rules. BYMONTHDAY and the other BYSETPOS cases
			// stop at ±31.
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

	public static List<CalendarEventInfo> occurrences(CalendarEventPayload master, String recurrenceProperties,
			List<String> exceptions, long from, long to) throws Exception {
		CalendarEventInfo base = new CalendarEventInfo(new CalendarInvitation("", master.getUid(), master.getSequence(),
				"", "", "", "", Collections.emptyList(), master.getStartEpochMillis(), master.getEndEpochMillis(),
				master.getTimeZoneId(), master.getRecurrenceRule(), "", null, Collections.emptyList(), "", "", master.isAllDay()));
		List<CalendarEventInfo> occurrences = CalDavEventReader.expandLocal(base, recurrenceProperties, exceptions, from, to);
		if (!base.isAllDay()) return occurrences;
		// All-day occurrences get their start date in the event's zone as recurrence id.
		ZoneId zone = CalendarDates.zoneOrLocal(base.getTimeZoneId().trim());
		return occurrences.stream().map(event -> new CalendarEventInfo(event, event.getStartEpochMillis(),
						event.getEndEpochMillis(), DateTimeFormatter.BASIC_ISO_DATE.format(
								Instant.ofEpochMilli(event.getStartEpochMillis()).atZone(zone).toLocalDate())))
				.toList();
	}

	public static String write(List<ExportEvent> events) {
		return write(events, "", "", true);
	}

	static String writeScheduling(List<ExportEvent> events, String method, String comment, boolean entireEvent) {
		// Scheduling output needs at least one event and a method of REQUEST or CANCEL.
		if (events.isEmpty() || !Set.of("REQUEST", "CANCEL").contains(method)) throw invalid();
		return write(events, method, comment, entireEvent);
	}

	private static String write(List<ExportEvent> events, String method, String comment, boolean entireEvent) {
		return write(events, method, comment, entireEvent, null);
	}

	static String writeNative(List<ExportEvent> events, List<String> properties, List<String> endZones) {
		// The three lists are parallel, one entry per event, so their sizes must match.
		if (events.size() != properties.size() || events.size() != endZones.size()) throw invalid();
		return write(events, "", "", true, new NativeExport(properties, endZones));
	}
}
