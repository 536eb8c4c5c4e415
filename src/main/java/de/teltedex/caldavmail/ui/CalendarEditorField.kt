/*
 * Names which of two fields, start or end, the editor is working on.
 */
package de.teltedex.caldavmail.ui

private enum class CalendarEditorField { START, END }
