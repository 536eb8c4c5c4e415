/*
 * Combines a boolean and four objects into one int hash, starting from Boolean.hashCode and
 * multiplying by 31 before each addition; null objects add zero.
 */
package de.teltedex.caldavmail.protocol;

import java.util.Objects;

public final /* synthetic */ class CalendarFileCodec$OriginalExportPart$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int hash(boolean first, Object second, Object third, Object fourth, Object fifth) {
        return (((((((Boolean.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth);
    }
}
