package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import de.teltedex.caldavmail.domain.NotePageTarget

/** No reminder UI is hosted on Android. */
@Composable
fun PlatformNotesReminderHost(onOpen: (NotePageTarget) -> Unit) = Unit
