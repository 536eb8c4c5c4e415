/*
 * Calendar variant of the shared device authenticator service, adding no behavior.
 */
package de.teltedex.caldavmail.domain

class DavCalendarAuthenticatorService : DavDeviceAuthenticatorService()
