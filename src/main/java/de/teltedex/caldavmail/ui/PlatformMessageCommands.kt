/*
 * Platform message actions: open a draft, show a map location, print or save as PDF.
 */
package de.teltedex.caldavmail.ui

interface PlatformMessageCommands {
    fun openDraft(to: String, subject: String, body: String)
    fun openMapLocation(location: String)
    fun printOrSavePdf(subject: String, document: String, onError: (Exception) -> Unit)
}
