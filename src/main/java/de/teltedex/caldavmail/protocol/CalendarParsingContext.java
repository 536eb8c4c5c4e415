package de.teltedex.caldavmail.protocol;

import java.time.ZoneId;

/**
 * The zone that floating and zone-less calendar times are read in. It is per thread, so a file
 * imported for one user's zone never leaks into another parse running at the same time.
 */
final class CalendarParsingContext {
    private static final ThreadLocal<ZoneId> ZONE = new ThreadLocal<>();

    private CalendarParsingContext() {
    }

    /** The zone set by the innermost running with, else the device's default zone. */
    static ZoneId zone() {
        ZoneId zone = ZONE.get();
        return zone == null ? ZoneId.systemDefault() : zone;
    }

    /** Runs operation with zone as the context and restores the previous one afterwards. */
    static <T> T with(ZoneId zone, CalendarFileCodec.CalendarOperation<T> operation) throws Exception {
        ZoneId previous = ZONE.get();
        ZONE.set(zone);
        try {
            return operation.run();
        } finally {
            if (previous == null) ZONE.remove();
            else ZONE.set(previous);
        }
    }
}
