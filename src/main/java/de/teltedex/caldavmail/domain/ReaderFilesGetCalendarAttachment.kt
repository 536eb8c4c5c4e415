package de.teltedex.caldavmail.domain

// Re-enters getCalendarAttachment with null arguments and hands back its result.
private class ReaderFilesGetCalendarAttachment(private val readerFiles: MorgaHostedDavCalendars.PrepareReader.ReaderFiles) {
    suspend fun run(): Any? {
        // The result is passed through as Any?, so no type is checked here.
        return readerFiles.getCalendarAttachment(null, null)
    }
}
