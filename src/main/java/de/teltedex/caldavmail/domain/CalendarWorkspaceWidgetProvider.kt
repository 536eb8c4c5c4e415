/*
 * Widget provider for the calendar section; all behaviour is inherited.
 */
package de.teltedex.caldavmail.domain

class CalendarWorkspaceWidgetProvider : WorkspaceWidgetProvider(AppSection.CALENDAR)
