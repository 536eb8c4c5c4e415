package de.teltedex.caldavmail.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The calendar workspace's agenda settings (tasks, reminders, pending cancellations) for views
 * outside it, such as the invitation preview in the mail reader; without a workspace its
 * defaults apply.
 */
internal val LocalWorkspaceAgenda = staticCompositionLocalOf { WorkspaceAgendaState() }
