package de.teltedex.caldavmail.ui

class MailEditorSnapshot {
    /**
     * Suspending reader for the editor's current body; null until one is registered.
     */
    var read: (suspend () -> MailEditorBody)? = null
}
