/*
 * Turns iCalendar text into CalendarInvitation values. Text is unfolded first. parseAll then
 * splits it into VCALENDAR blocks and rebuilds each VEVENT as a one-event calendar that carries
 * the outer METHOD and every VTIMEZONE block, and parse reads that calendar. parse reads the first
 * VEVENT only. It resolves TZIDs through the VTIMEZONE-derived offset map or by zone name, takes
 * the end from DTEND, DURATION or a default, and derives a display label and a reminder lead time.
 * The remaining helpers read, encode and replace property parameters, find unquoted delimiters and
 * unescape text values.
 */
package de.teltedex.caldavmail.protocol;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ICalendarInvitationParser {
    /**
     * Patterns for the German-style labels built in periodLabel, such as day.month.year plus a
     * 24-hour time.
     */
    private static final DateTimeFormatter DISPLAY_DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm", Locale.GERMANY);
    private static final DateTimeFormatter DISPLAY_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMANY);

    /**
     * All members are static, so instances are never needed.
     */
    private ICalendarInvitationParser() {
    }

    /**
     * Floating times use CalendarParsingContext's zone, and a timed event with neither DTEND nor
     * DURATION ends one hour after its start.
     */
    static CalendarInvitation parse(String raw) throws Exception {
        return parse(raw, false);
    }

    /**
     * Same as parse, except that a timed event with neither DTEND nor DURATION gets a zero-length
     * span whose end equals its start.
     */
    static CalendarInvitation parseFileEvent(String raw) throws Exception {
        return parse(raw, true);
    }

    /**
     * File variant where the caller chooses the zone for floating times and for events without a
     * TZID.
     */
    static CalendarInvitation parseFileEvent(String raw, ZoneId defaultTimeZone) throws Exception {
        return parse(raw, true, defaultTimeZone);
    }

    private static CalendarInvitation parse(String raw, boolean fileEvent) throws Exception {
        return parse(raw, fileEvent, CalendarParsingContext.zone());
    }

    private static CalendarInvitation parse(
            String raw,
            boolean fileEvent,
            ZoneId defaultTimeZone
    ) throws Exception {
        if (raw == null || raw.isBlank()) throw new Exception("Kalenderdaten fehlen.");
        String unfolded = unfold(raw);
        // Maps TZID names defined in the calendar's own VTIMEZONE blocks to replacement zone
        // names. Every lookup below uses getOrDefault, so a name that isn't a key passes through
        // unchanged.
        Map<String, String> fixedOffsets = CalendarFileCodec.fixedTimezoneOffsets(timeZoneComponents(unfolded));
        // METHOD is read only from lines outside any VEVENT and is empty when absent.
        String method = propertyOutsideEvent(unfolded, "METHOD").toUpperCase(Locale.ROOT);
        String uid = ""; int sequence = 0; String summary = ""; String description = ""; String location = ""; String organizer = "";
        List<String> attendees = new ArrayList<>(); Instant start = null; String endRaw = null; String endTzid = ""; String durationRaw = null;
        boolean allDay = false; String tzid = ""; String rrule = ""; String recurrenceId = ""; List<CalendarAttachmentData> attachmentData = new ArrayList<>();
        ArrayList<String> alarmTriggers = new ArrayList<>(); boolean inEvent = false; int nested = 0; boolean inAlarm = false; String alarmAction = ""; String alarmTrigger = null;
        // nested is the component depth inside the event: 1 for the VEVENT, 2 for a direct child
        // such as VALARM. Lines before the first BEGIN:VEVENT are skipped, and the loop breaks
        // when that event closes, so later events in the same text are ignored.
        for (String lineRaw : unfolded.replace("\r","").split("\n")) {
            String line = lineRaw.trim();
            if (!inEvent) {
                if (line.equalsIgnoreCase("BEGIN:VEVENT")) { inEvent = true; nested = 1; }
                continue;
            }
            if (line.regionMatches(true,0,"BEGIN:",0,6)) {
                nested++;
                // Only a VALARM directly under the event opens alarm state, and its fields are
                // reset so that each alarm is judged on its own.
                if (nested == 2 && line.equalsIgnoreCase("BEGIN:VALARM")) { inAlarm = true; alarmAction = ""; alarmTrigger = null; }
                continue;
            }
            if (line.regionMatches(true,0,"END:",0,4)) {
                if (nested == 2) {
                    // A trigger is kept only when the alarm closes at depth 2 with a
                    // start-relative trigger and an ACTION of DISPLAY, AUDIO or none. Any other
                    // action discards it.
                    if (inAlarm && line.equalsIgnoreCase("END:VALARM") && alarmTrigger != null
                            && (alarmAction.isEmpty() || alarmAction.equals("DISPLAY") || alarmAction.equals("AUDIO")))
                        alarmTriggers.add(alarmTrigger);
                    inAlarm = false;
                }
                nested--;
                if (nested == 0) break;
                continue;
            }
            // Properties of deeper components and of non-alarm children are ignored.
            if (nested != 1 && !(nested == 2 && inAlarm)) continue;
            // The first colon outside double quotes ends the name and parameters, so a quoted
            // parameter value containing a colon stays whole. Lines with an empty name are
            // skipped.
            int colon = valueSeparator(line); if (colon <= 0) continue;
            // The property name is the text before the first semicolon, uppercased, so lookups
            // match regardless of case.
            String key = line.substring(0,colon); String value = line.substring(colon + 1); String name = key.split(";",2)[0].toUpperCase(Locale.ROOT);
            if (inAlarm) {
                if (name.equals("ACTION")) alarmAction = value.trim().toUpperCase(Locale.ROOT);
                if (name.equals("TRIGGER")) {
                    String related = parameter(key, "RELATED"); String trigType = parameter(key, "VALUE");
                    // RELATED=END and absolute alarms target another end/absolute
                    // time; only start-relative trigger values advance from DTSTART.
                    if ((related.isEmpty() || related.equalsIgnoreCase("START"))
                            && (trigType.isEmpty() || trigType.equalsIgnoreCase("DURATION")))
                        alarmTrigger = value.trim();
                }
                continue;
            }
            switch (name) {
                case "UID": uid = unescape(value); break;
                case "SUMMARY": summary = unescape(value); break;
                // An unparsable SEQUENCE leaves the value at 0.
                case "SEQUENCE": try { sequence=Integer.parseInt(value.trim()); } catch(NumberFormatException ignored) {} break;
                case "DESCRIPTION": description = unescape(value); break;
                case "LOCATION": location = unescape(value); break;
                case "ORGANIZER": organizer = mailValue(value); break;
                case "ATTENDEE": String email = mailValue(value); if (!email.isBlank()) attendees.add(email); break;
                // A trailing Z with no TZID sets tzid to UTC, which then also serves as the
                // display zone. The event is all-day when the value has the eight characters of
                // yyyyMMdd or VALUE=DATE is given.
                case "DTSTART": tzid = parameter(key,"TZID"); if (tzid.isBlank() && value.trim().toUpperCase(Locale.ROOT).endsWith("Z")) tzid="UTC"; allDay = value.trim().length()==8 || "DATE".equalsIgnoreCase(parameter(key,"VALUE")); start = parseDate(value, fixedOffsets.getOrDefault(tzid, tzid), defaultTimeZone); break;
                // DTEND is parsed after the loop because its zone falls back to the start's tzid,
                // which a later DTSTART line may still set.
                case "DTEND": endRaw = value; endTzid = parameter(key,"TZID"); break;
                case "DURATION": if (durationRaw != null) throw new IllegalArgumentException("Der Kalendertermin enthält mehrere Dauern."); durationRaw = value.trim(); break;
                case "RRULE": rrule = value.trim().toUpperCase(Locale.ROOT); break;
                // The RECURRENCE-ID zone is used only when no zone is known yet. A DTSTART that
                // follows it replaces tzid unconditionally.
                case "RECURRENCE-ID": recurrenceId = value.trim(); if (tzid.isBlank()) tzid = parameter(key, "TZID"); break;
                case "ATTACH":
                    // Only inline Base64 or binary data is kept. The size is the decoded byte
                    // count, or 0 when the text isn't valid Base64, and the trimmed encoded text
                    // is stored as received.
                    if ("BASE64".equalsIgnoreCase(parameter(key, "ENCODING")) || "BINARY".equalsIgnoreCase(parameter(key, "VALUE"))) {
                        String encoded = value.trim();
                        int size = 0;
                        try { size = Base64.getDecoder().decode(encoded).length; } catch (IllegalArgumentException ignored) {}
                        attachmentData.add(new CalendarAttachmentData(parameter(key, "FILENAME"), parameter(key, "FMTTYPE"), size, encoded));
                    }
                    break;
            }
        }
        if (uid.isBlank()) throw new Exception("Kalenderdaten enthalten keine UID.");
        // REPLY and CANCEL messages may omit DTSTART. They then use the epoch as start, get no
        // reminder and get an empty label.
        boolean cancellationWithoutStart = start == null && (method.equals("REPLY") || method.equals("CANCEL"));
        if (start == null && !cancellationWithoutStart) throw new Exception("Kalenderdaten enthalten keinen gültigen Startzeitpunkt.");
        Instant safeStart = cancellationWithoutStart ? Instant.EPOCH : start;
        String displayZoneId = fixedOffsets.getOrDefault(tzid, tzid);
        // The display zone is the start's TZID after offset mapping, or the caller's default zone
        // when the start has none.
        ZoneId displayZone = displayZoneId.isBlank() ? defaultTimeZone : zone(displayZoneId);
        Instant end;
        // Order of precedence: DTEND, parsed in its own TZID or else the start's; then DURATION;
        // then one calendar day for all-day events; then one hour, or zero for file events. Having
        // both DTEND and DURATION is rejected.
        if (endRaw != null) {
            if (durationRaw != null) throw new IllegalArgumentException("Der Kalendertermin enthält ein Ende und eine Dauer.");
            String endZone = endTzid.isBlank() ? tzid : endTzid;
            end = parseDate(endRaw, fixedOffsets.getOrDefault(endZone, endZone), defaultTimeZone);
        } else if (durationRaw != null && !cancellationWithoutStart) end = eventEnd(safeStart, displayZone, durationRaw, allDay);
        else if (allDay) end = safeStart.atZone(displayZone).plusDays(1).toInstant();
        else end = fileEvent ? safeStart : safeStart.plusSeconds(3600L);
        Integer alarmMinutes = cancellationWithoutStart ? null : reminderMinutes(alarmTriggers, safeStart, displayZone); String label = cancellationWithoutStart ? "" : periodLabel(safeStart,end,displayZone,allDay);
        // The stored raw text keeps its folding; only its line endings are normalized to CRLF.
        return new CalendarInvitation(method, uid, sequence, summary, description, location, organizer, attendees, safeStart.toEpochMilli(), end.toEpochMilli(), displayZone.getId(), rrule, recurrenceId, alarmMinutes, attachmentData, label, normalizeLineEndings(raw), allDay);
    }

    /** iCalendar duration periods may contain day and elapsed-time portions. */
    static Instant eventEnd(Instant start, ZoneId zone, String value, boolean allDay) {
        // A leading plus is dropped, but a minus sign stays and fails the pattern. A time portion
        // on an all-day event is rejected.
        CalendarDuration duration = calendarDuration(value.startsWith("+") ? value.substring(1) : value);
        if (allDay && duration.elapsed() != null) throw invalidDuration();
        // Add complete days in the event's own zone so a DST transition between
        // start and end keeps its ordinary wall-clock date and selected time.
        Instant byDays = start.atZone(zone).plusDays(duration.days()).toInstant();
        // Example: P1DT2H from 10:00 first moves to 10:00 on the next local day, then adds exactly
        // two hours, so a DST shift overnight still gives 12:00 local.
        return duration.elapsed() == null ? byDays : byDays.plus(duration.elapsed());
    }

    /**
     * Group 1 holds weeks, group 2 days and group 3 the time portion after T.
     */
    private static final java.util.regex.Pattern CALENDAR_DURATION =
            java.util.regex.Pattern.compile(
                    // Exactly one form: W, D[T…], or T…. A bare "P" or an
                    // empty "PT" is rejected in calendarDuration.
                    "P(?:(\\d+)W|(?:(\\d+)D)?(?:T((?:\\d+H)?(?:\\d+M)?(?:\\d+S)?))?)",
                    java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * days counts whole calendar days; elapsed is null when the value has no T portion.
     */
    record CalendarDuration(long days, Duration elapsed) {}

    static CalendarDuration calendarDuration(String value) {
        var matcher = CALENDAR_DURATION.matcher(value);
        // Rejects text outside the grammar, a bare P with no groups, and a T with nothing after
        // it.
        if (!matcher.matches()
                || (matcher.group(1) == null && matcher.group(2) == null && matcher.group(3) == null)
                || (matcher.group(3) != null && matcher.group(3).isEmpty()))
            throw invalidDuration();
        // Weeks become days through multiplyExact, which throws ArithmeticException on overflow.
        // Examples: P2W gives 14 days, P1DT12H gives 1 day plus 12 hours, and PT15M gives 0 days
        // plus 15 minutes.
        long days = matcher.group(1) != null
                ? Math.multiplyExact(Long.parseLong(matcher.group(1)), 7L)
                : matcher.group(2) == null ? 0L : Long.parseLong(matcher.group(2));
        Duration elapsed = matcher.group(3) == null
                ? null : Duration.parse("PT" + matcher.group(3));
        return new CalendarDuration(days, elapsed);
    }

    private static IllegalArgumentException invalidDuration() {
        return new IllegalArgumentException("Der Kalendertermin enthält eine ungültige Dauer.");
    }

    /**
     * Non-strict: events that fail to parse are dropped.
     */
    static List<CalendarInvitation> parseAll(String raw) throws Exception {
        return parseAll(raw, false);
    }

    /**
     * In strict mode, structural errors and any failing event abort with their exception. That
     * includes RDATE or EXDATE values rejected by CalDavEventReader.recurrenceDates.
     */
    static List<CalendarInvitation> parseAll(String raw, boolean strict) throws Exception {
        if (raw == null || raw.isBlank()) return Collections.emptyList();
        String unfolded = unfold(raw);
        if (strict) validateCalendarStructure(unfolded);
        List<CalendarInvitation> all = new ArrayList<>();
        // Parse each embedded VCALENDAR separately.
        StringBuilder current = null; boolean sawCalendar = false;
        // Blocks keep the untrimmed lines. An unclosed final block is still parsed, and text
        // without any BEGIN:VCALENDAR is treated as one calendar; lines between blocks are
        // dropped.
        for (String lineRaw : unfolded.replace("\r","").split("\n")) { String line=lineRaw.trim();
            if(line.equalsIgnoreCase("BEGIN:VCALENDAR"))current=new StringBuilder();
            if(current!=null)current.append(lineRaw).append("\r\n");
            if(line.equalsIgnoreCase("END:VCALENDAR")&&current!=null){sawCalendar=true;all.addAll(parseCalendarEvents(current.toString(),strict));current=null;}
        }
        if(current!=null)all.addAll(parseCalendarEvents(current.toString(),strict));
        return sawCalendar||current!=null?all:parseCalendarEvents(unfolded,strict);
    }

    /**
     * Enforces properly nested BEGIN/END pairs with every property inside some component. Empty
     * lines are skipped.
     */
    private static void validateCalendarStructure(String unfolded) {
        ArrayDeque<String> stack = new ArrayDeque<>();
        for (String raw : unfolded.replace("\r", "").split("\n")) {
            String line = raw.trim().toUpperCase(Locale.ROOT);
            if (line.isEmpty()) continue;
            if (line.startsWith("BEGIN:")) {
                String component = line.substring(6);
                // Rejects a blank component name, a top-level component other than VCALENDAR, a
                // VCALENDAR nested inside another component, and a VEVENT not directly under a
                // VCALENDAR.
                if (component.isBlank()
                        || stack.isEmpty() && !component.equals("VCALENDAR")
                        || component.equals("VCALENDAR")
                            && !stack.isEmpty()
                        || component.equals("VEVENT")
                            && !"VCALENDAR".equals(stack.peek()))
                    throw new IllegalArgumentException("Unvollständige Kalenderkomponenten.");
                stack.push(component);
            } else if (line.startsWith("END:")) {
                // Each END must name the innermost open component.
                if (stack.isEmpty() || !stack.pop().equals(line.substring(4)))
                    throw new IllegalArgumentException("Unvollständige Kalenderkomponenten.");
            } else if (stack.isEmpty())
                throw new IllegalArgumentException("Kalendereigenschaft außerhalb eines Kalenderobjekts.");
        }
        if (!stack.isEmpty())
            throw new IllegalArgumentException("Unvollständige Kalenderkomponenten.");
    }

    private static List<CalendarInvitation> parseCalendarEvents(String unfolded, boolean strict) throws Exception {
        // METHOD and VTIMEZONE blocks are read once per calendar and copied into every event's
        // wrapper.
        String method=propertyOutsideEvent(unfolded,"METHOD");String tz=timeZoneComponents(unfolded);List<CalendarInvitation> events=new ArrayList<>(); StringBuilder current=null;
        for (String lineRaw : unfolded.replace("\r","").split("\n")) { String line=lineRaw.trim();
            // Each VEVENT is wrapped into its own calendar with VERSION, the outer METHOD and all
            // VTIMEZONE blocks, then passed to parse, whose floating times use
            // CalendarParsingContext's zone. A new BEGIN:VEVENT discards an event that is still
            // open.
            if(line.equalsIgnoreCase("BEGIN:VEVENT"))current=new StringBuilder("BEGIN:VEVENT\r\n");else if(current!=null){current.append(lineRaw).append("\r\n");if(line.equalsIgnoreCase("END:VEVENT")){String single="BEGIN:VCALENDAR\r\nVERSION:2.0\r\nMETHOD:"+method+"\r\n"+tz+current+"END:VCALENDAR\r\n";try{CalendarInvitation parsed=parse(single);if(strict){ZoneId eventZone=zone(parsed.getTimeZoneId());CalDavEventReader.recurrenceDates(single,"RDATE",eventZone, true);CalDavEventReader.recurrenceDates(single,"EXDATE",eventZone, true);}events.add(parsed);}catch(Exception e){if(strict)throw e;}current=null;}}
        }
        return events;
    }
    /**
     * Concatenates the VTIMEZONE blocks found outside events, keeping the raw lines with CRLF
     * endings, so that they can be copied into per-event calendars.
     */
    static String timeZoneComponents(String unfolded){StringBuilder out=new StringBuilder();StringBuilder current=null;boolean event=false;for(String rawLine:unfolded.replace("\r","").split("\n")){String line=rawLine.trim();if(line.equalsIgnoreCase("BEGIN:VEVENT"))event=true;if(!event){if(line.equalsIgnoreCase("BEGIN:VTIMEZONE"))current=new StringBuilder();if(current!=null)current.append(rawLine).append("\r\n");if(line.equalsIgnoreCase("END:VTIMEZONE")&&current!=null){out.append(current);current=null;}}if(line.equalsIgnoreCase("END:VEVENT"))event=false;}return out.toString();}
    /**
     * Returns the trimmed value of the first case-insensitive NAME: line outside any VEVENT, or an
     * empty string. A line carrying parameters, such as METHOD;X=1:value, doesn't match.
     */
    private static String propertyOutsideEvent(String raw,String wanted){boolean event=false;for(String rawLine:raw.replace("\r","").split("\n")){String line=rawLine.trim();if(line.equalsIgnoreCase("BEGIN:VEVENT"))event=true;if(line.equalsIgnoreCase("END:VEVENT"))event=false;if(!event&&line.regionMatches(true,0,wanted+":",0,wanted.length()+1))return line.substring(wanted.length()+1).trim();}return "";}
    private static Instant parseDate(String value,String tzid,ZoneId defaultZone) throws Exception {
        String v=value.trim();
        try{
            // UTC values ignore the TZID entirely.
            if(v.endsWith("Z")) return java.time.ZonedDateTime.parse(v,CalendarDates.UTC_DATE_TIME).toInstant();
            // Floating times without TZID use the caller's default zone.
            ZoneId zone=tzid.isBlank()?defaultZone:zone(tzid);
            // An eight-character date maps to the start of that day in the zone.
            if(v.length()==8) return LocalDate.parse(v,DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(zone).toInstant();
            return LocalDateTime.parse(v,CalendarDates.LOCAL_DATE_TIME).atZone(zone).toInstant();
        }catch(java.time.format.DateTimeParseException|java.time.zone.ZoneRulesException e){throw new Exception("Nicht unterstütztes Kalenderdatum: "+value);}    }
    /**
     * Resolves a zone name through the offset map built from the VTIMEZONE blocks in raw, so
     * calendar-local names can be resolved outside parse.
     */
    static ZoneId zone(String name,String raw){Map<String,String> fixed=CalendarFileCodec.fixedTimezoneOffsets(timeZoneComponents(unfold(raw)));return zone(fixed.getOrDefault(name,name));}
    static ZoneId zone(String name) {
        // A blank name falls back to the context zone. Resolution failures become
        // IllegalArgumentException with the zone name.
        if (name == null || name.isBlank()) return CalendarParsingContext.zone();
        try {
            return CalendarTimeZones.resolve(name);
        } catch (DateTimeException exception) {
            throw new IllegalArgumentException("Nicht unterstützte Kalenderzeitzone: " + name, exception);
        }
    }

    private static String periodLabel(Instant start,Instant end,ZoneId zone,boolean allDay){
        if(allDay){
            LocalDate firstDay=start.atZone(zone).toLocalDate();
            LocalDate endExclusive=end.atZone(zone).toLocalDate();
            // All-day ends are exclusive: an end three days after the start gives a last day two
            // days after it. An end not after the start collapses to a single day.
            LocalDate lastDay=endExclusive.isAfter(firstDay)?endExclusive.minusDays(1):firstDay;
            return (firstDay.equals(lastDay)?firstDay.format(DISPLAY_DATE):firstDay.format(DISPLAY_DATE)+" – "+lastDay.format(DISPLAY_DATE))+" · ganztägig";
        }
        ZonedDateTime startTime=start.atZone(zone);ZonedDateTime endTime=end.atZone(zone);
        // When the end falls on the start's date, only its time is shown, as in 10:00 – 11:30
        // after the start date.
        return startTime.toLocalDate().equals(endTime.toLocalDate())
                ?startTime.format(DISPLAY_DATE_TIME)+" – "+endTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))
                :startTime.format(DISPLAY_DATE_TIME)+" – "+endTime.format(DISPLAY_DATE_TIME);
    }

    /**
     * Returns the longest lead, in minutes, among the reminders that qualify, or null when none
     * qualifies.
     */
    private static Integer reminderMinutes(List<String> triggers, Instant start, ZoneId zone) {
        Integer earliest = null;
        for (String raw : triggers) {
            try {
                boolean negative = raw.startsWith("-");
                String withoutSign = negative || raw.startsWith("+") ? raw.substring(1) : raw;
                CalendarDuration offset = calendarDuration(withoutSign);
                // Positive nonzero triggers fire after the start and are skipped; a zero trigger
                // counts as a reminder at the start.
                if (!negative && (offset.days() != 0 || offset.elapsed()
                        != null && !offset.elapsed().isZero())) continue;
                // Days are subtracted in the event's zone and the time portion as an exact
                // duration, matching eventEnd.
                Instant alarm = start.atZone(zone).minusDays(offset.days()).toInstant();
                if (offset.elapsed() != null) alarm = alarm.minus(offset.elapsed());
                long seconds = Duration.between(alarm, start).getSeconds();
                // Leads from zero up to 365 days (365 × 86,400 seconds) are accepted.
                if (seconds >= 0L && seconds <= 31_536_000L) {
                    // Rounds up to whole minutes: -PT90S gives 90 seconds, so (59 + 90) / 60 = 2;
                    // -PT15M gives 900 seconds, so 15.
                    int minutes = (int) ((59L + seconds) / 60L);
                    if (earliest == null || minutes > earliest) earliest = minutes;
                }
            } catch (IllegalArgumentException ignored) {
            } catch (DateTimeException ignored) {}
            catch (ArithmeticException ignored) {}
        }
        return earliest;
    }

    /**
     * Line endings are normalized first, so folded lines that end with a bare LF or CR are also
     * joined. Each break followed by a space or tab is removed together with that one character.
     */
    static String unfold(String raw){return normalizeLineEndings(raw).replace("\r\n ","").replace("\r\n\t","");}
    static String parameter(String line, String name) {
        int param = parameterStart(line, name);
        if (param < 0) return "";
        // The value starts after the semicolon, the name and the equals sign, and runs to the next
        // unquoted semicolon or to the end of the text.
        int end = delimiter(line, ';', param + 1), start = param + name.length() + 2;
        String value = line.substring(start, end < 0 ? line.length() : end).trim();
        // Extract quotes before caret decoding; doing it afterwards would
        // lose an escaped leading or trailing double quote.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        // Caret decoding turns ^^ into a caret, ^' into a double quote and ^n into a newline. Any
        // other caret is kept as it is.
        if (value.indexOf('^') < 0) return value;
        StringBuilder decoded = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (current == '^' && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                if (next == '^' || next == '\'' || next == 'n') {
                    decoded.append(next == '^' ? '^' : next == '\'' ? '"' : '\n');
                    i++;
                    continue;
                }
            }
            decoded.append(current);
        }
        return decoded.toString();
    }

    static String encodedParameterValue(String value) {
        // Carets are doubled first, so the carets introduced for quotes and newlines aren't
        // doubled again. All line-ending styles become ^n.
        String encoded = value.replace("^", "^^").replace("\"", "^'")
                .replace("\r\n", "\n").replace("\r", "\n").replace("\n", "^n");
        // Values with colons, semicolons or commas are quoted.
        boolean quote = encoded.indexOf(':') >= 0 || encoded.indexOf(';') >= 0
                || encoded.indexOf(',') >= 0;
        return quote ? "\"" + encoded + "\"" : encoded;
    }

    /**
     * Replaces the span from the parameter's semicolon up to the next unquoted semicolon, or
     * appends the parameter at the end. The value is inserted as given, so callers encode it
     * first, for example with encodedParameterValue.
     */
    static String withParameter(String line, String name, String value) {
        int param = parameterStart(line, name);
        if (param < 0) return line + ";" + name + "=" + value;
        int end = delimiter(line, ';', param + 1);
        return line.substring(0, param) + ";" + name + "=" + value
                + (end < 0 ? "" : line.substring(end));
    }

    /**
     * Returns the index of the unquoted semicolon that precedes a case-insensitive NAME=, or -1.
     * The equals sign in the match prevents a prefix match on a longer parameter name.
     */
    private static int parameterStart(String line, String name) {
        int search = delimiter(line, ';', 0), prefix = name.length() + 1;
        while (search >= 0) {
            if (line.regionMatches(true, search + 1, name + "=", 0, prefix)) return search;
            search = delimiter(line, ';', search + 1);
        }
        return -1;
    }

    static int valueSeparator(String line) { return delimiter(line, ':', 0); }
    /**
     * Each double quote toggles the quoted state, so matching characters inside a quoted span are
     * skipped. Returns -1 when no match is found.
     */
    static int delimiter(String line, char wanted, int from) {
        boolean quoted = false;
        for (int i = from; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (!quoted && c == wanted) return i;
        }
        return -1;
    }
    /**
     * Unescapes the value and removes a case-insensitive mailto: prefix, leaving the bare address
     * text.
     */
    static String mailValue(String value){String out=unescape(value).trim();if(out.regionMatches(true,0,"mailto:",0,7))out=out.substring(7);return out.trim();}
    /**
     * Only \n, \N, \, , \; and \\ are decoded. Any other backslash, including a trailing one, is
     * kept literally.
     */
    static String unescape(String value){StringBuilder out=new StringBuilder(value.length());for(int i=0;i<value.length();i++){char c=value.charAt(i);if(c=='\\'&&i+1<value.length()){char next=value.charAt(i+1);if(next=='n'||next=='N'){out.append('\n');i++;continue;}if(next==','||next==';'||next=='\\'){out.append(next);i++;continue;}}out.append(c);}return out.toString();}
    /**
     * Converts CRLF, a lone CR and a lone LF to CRLF, without doubling existing CRLF pairs.
     */
    static String normalizeLineEndings(String value){return value.replace("\r\n","\n").replace('\r','\n').replace("\n","\r\n");}
}
