package de.teltedex.caldavmail.ui

class MailEditorSnapshot {
    /**
     * Suspending reader for the editor's current body; null until one is registered.
     */
    var read: (suspend () -> MailEditorBody?)? = null

    /** Registers (or, with null, clears) the reader; a null result means no edit since loading. */
    @JvmName("registerReader")
    fun setRead(reader: (suspend () -> MailEditorBody?)?) {
        read = reader
    }
}
