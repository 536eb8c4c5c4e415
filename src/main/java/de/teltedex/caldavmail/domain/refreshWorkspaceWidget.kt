/*
 * Redraws one section's home-screen widgets and keeps placedWorkspaceWidgets in step with whether
 * any widget is placed. The language comes from the language store and falls back to German if
 * loading fails. The notes widget collects due page titles from the local notes and from the saved
 * cloud user's notes, and the mail widget counts unread inbox mails. Each widget gets a tap intent
 * that opens its section.
 */
package de.teltedex.caldavmail.domain

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.RemoteViews
import de.teltedex.caldavmail.R
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Redraws the home-screen widgets of [section] and records whether any is placed. The widget shows
 * the section's name and opens the section on tap; the notes widget also lists the titles of due
 * pages, the mail widget the number of unread inbox mails. Sections without a widget provider do
 * nothing.
 */
suspend fun refreshWorkspaceWidget(section: AppSection) {
    // With no application context or no provider for the section, the function returns before the
    // placed set is touched.
    val context = secureStorageApplicationContext() ?: return
    // runCatching turns a failed provider lookup into null, which returns like a section without a
    // widget.
    val provider = runCatching { workspaceWidgetProvider(context, section) }.getOrNull() ?: return
    val manager = AppWidgetManager.getInstance(context)
    val ids = manager.getAppWidgetIds(provider)
    // The set is updated before the early return, so removing the last widget also drops the
    // section from the set.
    placedWorkspaceWidgets.update { if (ids.isEmpty()) it - section else it + section }
    if (ids.isEmpty()) return
    // Cancellation is rethrown so the coroutine still stops, and any other load failure falls back
    // to German.
    val language = try {
        defaultLanguageStore().load()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        MorgaLanguage.GERMAN
    }
    val i18n = MorgaI18n(language)
    val due = if (section == AppSection.TASKS) {
        val now = System.currentTimeMillis()
        // Local notes are always read. The cloud user's notes are read only while a session is
        // saved.
        val scopes = listOfNotNull("local", defaultMorgaCloudSessionStore().load()?.userId)
        scopes.flatMap { scope -> notesPagePaths(defaultNotesRepository(scope).reminderDocuments()) }
            .filter { it.page.due(now) }
            .map { it.page.title }
    } else emptyList()
    val unread = if (section == AppSection.MAIL) unreadInboxMailCount() else null
    val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
        action = workspaceOpenAction(section)
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
    val views = RemoteViews(context.packageName, R.layout.workspace_widget).apply {
        setTextViewText(R.id.workspace_widget_title, i18n.text(workspaceWidgetLabelKey(section)))
        setTextViewText(
            R.id.workspace_widget_body,
            when {
                // The unread count wins, which is safe because it is non-null only for MAIL, where
                // due is always empty.
                unread != null -> "${i18n.text("mail.unread_only")}: $unread"
                due.isEmpty() -> ""
                else -> "${i18n.text("notes.due")}: ${due.joinToString()}"
            },
        )
        if (open != null) {
            setOnClickPendingIntent(
                R.id.workspace_widget_root,
                PendingIntent.getActivity(
                    context,
                    section.ordinal,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
    }
    // Every placed widget of the section gets the same views.
    manager.updateAppWidget(ids, views)
}
