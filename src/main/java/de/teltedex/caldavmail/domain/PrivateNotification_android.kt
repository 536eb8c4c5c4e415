/*
 * Marks a notification private and attaches a public version with only the icon and title, and no
 * timestamp, which lock screens show instead of the full content.
 */
package de.teltedex.caldavmail.domain

import android.content.Context
import androidx.core.app.NotificationCompat

fun NotificationCompat.Builder.withLockScreenTitle(
    context: Context,
    channel: String,
    icon: Int,
    title: String,
): NotificationCompat.Builder = setVisibility(
    NotificationCompat.VISIBILITY_PRIVATE
).setPublicVersion(
    NotificationCompat.Builder(context, channel)
        .setSmallIcon(icon)
        .setContentTitle(title)
        .setShowWhen(false)
        .build(),
)
