/*
 * Widget provider that passes AppSection.TASKS to its WorkspaceWidgetProvider base.
 */
package de.teltedex.caldavmail.domain

class NotesWorkspaceWidgetProvider : WorkspaceWidgetProvider(AppSection.TASKS)
