/*
 * Lists the folder operations a MailFolderRequest can ask for.
 */
package de.teltedex.caldavmail.domain

enum class MailFolderAction { CREATE, RENAME, MOVE, DELETE, EMPTY }
