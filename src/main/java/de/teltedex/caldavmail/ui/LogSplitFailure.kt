package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService

/** A pane width that could not be stored only costs the layout on the next start: logged, not shown. */
internal fun DiagnosticService.logSplitFailure(error: Throwable) = error("mail.split_width.save", error)
