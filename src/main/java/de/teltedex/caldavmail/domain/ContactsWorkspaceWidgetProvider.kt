/*
 * Binds the shared workspace widget provider to the contacts app section.
 */
package de.teltedex.caldavmail.domain

class ContactsWorkspaceWidgetProvider : WorkspaceWidgetProvider(AppSection.CONTACTS)
