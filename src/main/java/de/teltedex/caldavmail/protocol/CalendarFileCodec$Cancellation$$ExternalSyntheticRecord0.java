/*
 * Combines an int and two objects into one hash by repeated multiply-by-31-and-add, with null
 * objects adding zero.
 */
package de.teltedex.caldavmail.protocol;

import java.util.Objects;

public final /* synthetic */ class CalendarFileCodec$Cancellation$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int hash(int first, Object second, Object third) {
        return (((first * 31) + Objects.hashCode(second)) * 31) + Objects.hashCode(third);
    }
}
