package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.defaultLanguageStore
import kotlinx.coroutines.launch

/**
 * The app's root, hosted by MainActivity. It owns what every section shares: the language and its
 * I18n, the app scope that outlives a section, the undo offers, and the section shown. A request
 * from a widget, reminder or notification (a new [WorkspaceOpenRequest.sequence]) opens its
 * section; an opened or shared exchange file is handed on until [onExchangeFinished].
 */
@Composable
fun CalDavMailApp(
    openWorkspaceRequest: WorkspaceOpenRequest?,
    exchangeFile: ExternalExchangeFile?,
    onExchangeFinished: () -> Unit,
) {
    val appScope = rememberCoroutineScope()
    val languageStore = remember { defaultLanguageStore() }
    var language by remember { mutableStateOf(MorgaLanguage.GERMAN) }
    // The saved language replaces German once it is read; texts show in German until then.
    LaunchedEffect(languageStore) {
        runCatching { languageStore.load() }.onSuccess { language = it }
    }
    val rootI18n = remember(language) { MorgaI18n(language) }
    val mailUndo = remember { MailUndoState(appScope) }
    val section = rememberSaveable { mutableStateOf(AppSection.MAIL) }
    val notesWindowClose = remember { NotesWindowClose() }
    LaunchedEffect(openWorkspaceRequest?.sequence) {
        openWorkspaceRequest?.let { section.value = it.section }
    }
    CompositionLocalProvider(
        LocalMorgaI18n provides rootI18n,
        LocalMorgaLanguageChange provides { chosen ->
            language = chosen
            appScope.launch { runCatching { saveLanguage(languageStore, chosen) } }
        },
        LocalMailUndo provides mailUndo,
    ) {
        MaterialTheme {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(MorgaAppearance.paper)
                    .safeDrawingPadding(),
            ) {
                SectionWorkspace(section, openWorkspaceRequest, notesWindowClose)
                MailUndoHost(
                    mailUndo,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(12.dp),
                )
            }
        }
    }
}

/**
 * Where the section workspaces plug in: each branch hosts its section's top composable. A
 * section whose workspace is not part of the app yet shows its title only.
 */
@Composable
private fun SectionWorkspace(
    section: MutableState<AppSection>,
    openWorkspaceRequest: WorkspaceOpenRequest?,
    notesWindowClose: NotesWindowClose,
) {
    when (section.value) {
        AppSection.CONTACTS -> ContactsWorkspace()
        AppSection.TASKS -> NotesWorkspace(openWorkspaceRequest, notesWindowClose)
        AppSection.SETTINGS -> SettingsScreen(onClose = { section.value = AppSection.MAIL }, onCloudDataImported = {})
        AppSection.MAIL,
        AppSection.CALENDAR,
        AppSection.MAIL_SETTINGS,
        -> SectionPlaceholder(section.value)
    }
}

@Composable
private fun SectionPlaceholder(section: AppSection) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(
            sectionTitle(section),
            style = MaterialTheme.typography.headlineSmall,
            color = MorgaAppearance.ink,
        )
    }
}
