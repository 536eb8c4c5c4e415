package de.teltedex.caldavmail.protocol;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

/**
 * Window in epoch milliseconds from the Monday of the current week to 365 days
 * later, in the device zone.
 */
public record CalendarPublicationWindow(long from, long to) {
    /**
     * The end is a Tuesday, since 365 days is 52 weeks plus one. If a zone change skips midnight,
     * atStartOfDay uses the first valid time.
     */
    public static CalendarPublicationWindow current() {
        var zone = ZoneId.systemDefault();
        var monday = LocalDate.now(zone)
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        return new CalendarPublicationWindow(
                monday.atStartOfDay(zone).toInstant().toEpochMilli(),
                monday.plusDays(365).atStartOfDay(zone).toInstant().toEpochMilli());
    }
}
