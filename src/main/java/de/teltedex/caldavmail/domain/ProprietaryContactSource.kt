/*
 * Lists third-party contact sources, each with a settings ID and display label.
 */
package de.teltedex.caldavmail.domain

enum class ProprietaryContactSource(val settingId: String, val label: String) {
    WHATSAPP("whatsapp", "WhatsApp"),
    SIGNAL("signal", "Signal"),
    MEET("meet", "Google Meet"),
}
