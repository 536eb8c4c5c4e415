package de.teltedex.caldavmail.domain

/**
 * The unread-mail widget: it opens the mail section.
 */
class UnreadMailWorkspaceWidgetProvider : WorkspaceWidgetProvider(AppSection.MAIL)
