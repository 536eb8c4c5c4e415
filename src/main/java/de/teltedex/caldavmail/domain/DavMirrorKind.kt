/*
 * Two mirror kinds, each carrying the preference key string it is stored under.
 */
package de.teltedex.caldavmail.domain

enum class DavMirrorKind(val preferenceKey: String) {
    CALENDAR("hidden-device-calendar-mirrors"),
    CONTACTS("hidden-device-contact-mirrors")
}
