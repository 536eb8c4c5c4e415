/*
 * Combines an int, a long and three objects into one int hash; the long is folded by
 * Long.hashCode, null adds zero, and each step multiplies by 31.
 */
package de.teltedex.caldavmail.protocol;

import java.util.Objects;

public final /* synthetic */ class CalendarFileCodec$OriginalSeriesBoundary$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int hash(int first, long second, Object third, Object fourth, Object fifth) {
        return (((((((first * 31) + Long.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth);
    }
}
