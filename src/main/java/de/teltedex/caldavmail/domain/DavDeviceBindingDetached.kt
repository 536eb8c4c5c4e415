/*
 * Signals a binding needing explicit reattachment; only this module can construct it.
 */
package de.teltedex.caldavmail.domain

public class DavDeviceBindingDetached internal constructor() : IllegalStateException("Diese Gerätezuordnung muss ausdrücklich wieder angebunden werden.")
