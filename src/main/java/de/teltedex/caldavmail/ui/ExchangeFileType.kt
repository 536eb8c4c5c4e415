/*
 * File kinds for exchange, each with its extension and MIME type.
 */
package de.teltedex.caldavmail.ui

enum class ExchangeFileType(val extension: String, val mimeType: String) {
    VCARD("vcf", "text/vcard"),
    ICALENDAR("ics", "text/calendar")
}
