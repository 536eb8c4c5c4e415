/*
 * Declares an empty public final class with no fields or methods.
 */
package de.teltedex.caldavmail.protocol;

public final /* synthetic */ class CalendarFileCodec$$ExternalSyntheticBackport6 {}
