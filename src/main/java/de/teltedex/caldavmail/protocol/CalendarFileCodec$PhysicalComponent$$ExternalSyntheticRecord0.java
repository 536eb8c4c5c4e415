/*
 * Combines two ints and one object into a hash; for example first 1, second 2 and a null object
 * give (1*31+2)*31 = 1023.
 */
package de.teltedex.caldavmail.protocol;

import java.util.Objects;

public final /* synthetic */ class CalendarFileCodec$PhysicalComponent$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int hash(int first, int second, Object third) {
        return (((first * 31) + second) * 31) + Objects.hashCode(third);
    }
}
