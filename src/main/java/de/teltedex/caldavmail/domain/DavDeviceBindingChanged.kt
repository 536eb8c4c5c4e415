/*
 * Signals that a DAV device binding changed since it was read.
 */
package de.teltedex.caldavmail.domain

public class DavDeviceBindingChanged : IllegalStateException("DAV-Gerätezuordnung wurde inzwischen geändert.")
