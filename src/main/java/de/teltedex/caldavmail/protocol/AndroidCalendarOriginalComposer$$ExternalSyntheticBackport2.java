/*
 * Empty final class with no fields or methods.
 */
package de.teltedex.caldavmail.protocol;

public final class AndroidCalendarOriginalComposer$$ExternalSyntheticBackport2 {}
