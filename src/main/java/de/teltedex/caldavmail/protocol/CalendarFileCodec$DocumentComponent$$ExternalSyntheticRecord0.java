/*
 * Combines four objects into one int hash, multiplying the running value by 31 before adding each
 * next hash; null counts as zero.
 */
package de.teltedex.caldavmail.protocol;

import java.util.Objects;

public final /* synthetic */ class CalendarFileCodec$DocumentComponent$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int hash(Object first, Object second, Object third, Object fourth) {
        return (((((Objects.hashCode(first) * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third)) * 31) + Objects.hashCode(fourth);
    }
}
