/*
 * Mail notification actions, each with a label text key and a platform drawable icon.
 */
package de.teltedex.caldavmail.domain

enum class NotificationMailAction(val labelKey: String, val icon: Int) {
    MARK_READ("mail.notification_mark_read", android.R.drawable.ic_menu_view),
    TRASH("mail.delete", android.R.drawable.ic_menu_delete),
}
