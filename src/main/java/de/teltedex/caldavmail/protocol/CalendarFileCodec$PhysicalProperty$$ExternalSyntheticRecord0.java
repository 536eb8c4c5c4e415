/*
 * Combines three ints and four objects into one int hash by multiplying the running value by 31
 * before each addition; overflow wraps and null objects add zero.
 */
package de.teltedex.caldavmail.protocol;

import java.util.Objects;

public final /* synthetic */ class CalendarFileCodec$PhysicalProperty$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int hash(int first, int second, int third, Object fourth, Object fifth, Object sixth, Object seventh) {
        return (((((((((((first * 31) + second) * 31) + third) * 31) + Objects.hashCode(fourth)) * 31) + Objects.hashCode(fifth)) * 31) + Objects.hashCode(sixth)) * 31) + Objects.hashCode(seventh);
    }
}
