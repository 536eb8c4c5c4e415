package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf

/** Holds the requests for separate mail windows */
object MailWindows {
    val requests = mutableStateListOf<MailWindowRequest>()

    /** Opens a window — no-op if already open (id-based duplicate protection) */
    fun open(id: String, title: String, content: @Composable (closeWindow: () -> Unit) -> Unit) {
        // A repeated id keeps the first title and content; the new ones are dropped.
        if (requests.none { it.id == id }) {
            requests += MailWindowRequest(id, title, content)
        }
    }
}
