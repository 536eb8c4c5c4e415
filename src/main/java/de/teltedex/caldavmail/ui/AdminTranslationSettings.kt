/*
 * Composes an admin editor for translation catalogs: it loads a snapshot through
 * MorgaCloudController, lists and filters keys, edits one key's value per available language, and
 * writes changes back with the snapshot's revision. All screen state is remembered per actorId, so
 * switching actor starts over and the LaunchedEffect reloads. Both controller calls go through
 * request, which sets busy, clears old messages and turns failures into message keys; busy
 * disables most controls while it runs. A copied prompt and a pasted result let the German text be
 * turned into drafts for the other languages before saving.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CloudSignInRequired
import de.teltedex.caldavmail.domain.MorgaAdminFailure
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaTranslationSnapshot
import de.teltedex.caldavmail.domain.availableLanguages
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Keys start with a lowercase letter followed by up to 179 lowercase letters, digits, underscores,
 * dots or hyphens, so 1 to 180 characters; the new-key field cuts input at 180 to match.
 */
private val translationKeyPattern = Regex("[a-z][a-z0-9_.-]{0,179}")

@Composable
fun AdminTranslationSettings(controller: MorgaCloudController, actorId: String) {
    val scope = rememberCoroutineScope()
    var snapshot by remember(actorId) { mutableStateOf<MorgaTranslationSnapshot?>(null) }
    var query by remember(actorId) { mutableStateOf("") }
    var key by remember(actorId) { mutableStateOf("") }
    var creating by remember(actorId) { mutableStateOf(false) }
    var drafts by remember(actorId) { mutableStateOf<Map<String, String>>(emptyMap()) }
    var language by remember(actorId) { mutableStateOf("de") }
    // Starts true so the controls stay disabled until the first reload, launched below, has
    // finished.
    var busy by remember(actorId) { mutableStateOf(true) }
    var status by remember(actorId) { mutableStateOf<String?>(null) }
    var error by remember(actorId) { mutableStateOf<String?>(null) }
    var confirmReset by remember(actorId) { mutableStateOf(false) }
    // These two are also keyed on the selected key, the creating mode and the snapshot revision,
    // so a pasted result or transfer message is dropped whenever the key changes, creation starts
    // or ends, or a save brings a new revision.
    var translationResult by remember(key, actorId, creating, snapshot?.revision) { mutableStateOf("") }
    var transferMessage by remember(key, actorId, creating, snapshot?.revision) { mutableStateOf<String?>(null) }

    // Switches the editor to name: clears the transfer fields, leaves creation mode, falls back to
    // German if data does not offer the current language, and rebuilds drafts with one entry per
    // available language, an empty string where that catalog lacks the key.
    fun select(name: String, data: MorgaTranslationSnapshot) {
        translationResult = ""
        transferMessage = null
        key = name
        creating = false
        val available = data.availableLanguages().map { it.code }
        if (language !in available) language = "de"
        drafts = available.associateWith { data.catalogs[it]?.get(name).orEmpty() }
    }

    // Runs an admin call with the busy flag set and maps failures to message keys.
    suspend fun request(action: suspend () -> Unit) {
        busy = true
        status = null
        error = null
        try {
            action()
        } catch (failure: CancellationException) {
            // Cancellation is rethrown before the general Exception branch so a cancelled
            // coroutine is not reported as a failed request; finally still clears busy.
            throw failure
        } catch (failure: Exception) {
            // Only MorgaAdminFailure codes get specific messages; CloudSignInRequired yields the
            // session message and anything else the generic request failure.
            error = when ((failure as? MorgaAdminFailure)?.code) {
                "translation_value_invalid", "translation_key_invalid" -> "admin.translation.invalid"
                "translation_placeholders" -> "admin.translation.placeholders"
                "admin_required" -> "admin.forbidden"
                "translation_conflict" -> "admin.translation.conflict"
                else -> if (failure is CloudSignInRequired) "webdb.session_expired" else "status.request_failed"
            }
        } finally {
            busy = false
        }
    }

    suspend fun reload() = request {
        val data = controller.adminTranslations(actorId)
        snapshot = data
        // The fallback is the alphabetically first German key, or an empty string when the German
        // catalog is empty or missing, which leaves the editor closed.
        val first = data.catalogs["de"].orEmpty().keys.minOrNull().orEmpty()
        // Keeps the current key if it still exists in the German catalog after the reload.
        select(key.takeIf { it in data.catalogs["de"].orEmpty() } ?: first, data)
    }

    val catalogs = snapshot?.catalogs.orEmpty()
    val languages = snapshot?.availableLanguages().orEmpty()
    val languageCodes = languages.map { it.code }
    val targets = languages.filterNot { it.code == "de" }
    // Union of the keys from every catalog, so a key present in only one language still appears;
    // distinct keeps the LazyColumn item keys unique.
    val keys = remember(catalogs) { catalogs.values.flatMap { it.keys }.distinct().sorted() }
    val filter = query.trim()
    // A key matches when the trimmed query is empty, occurs in the key name, or occurs in that
    // key's value in any language, all ignoring case; e.g. query "save" matches key
    // "admin.translation.save" and any key whose text contains "Save".
    val matches = remember(keys, catalogs, filter) {
        keys.filter { name ->
            filter.isEmpty() || name.contains(filter, ignoreCase = true) ||
                catalogs.values.any { it[name]?.contains(filter, ignoreCase = true) == true }
        }
    }
    // Stored values of the selected key per available language, empty where missing; this has the
    // same shape as the drafts built by select, so the map comparison below detects edits.
    val original = languageCodes.associateWith { catalogs[it]?.get(key).orEmpty() }
    // In creation mode any typed key or nonempty draft counts as an edit; otherwise any draft that
    // differs from its stored value does.
    val edited = if (creating) key.isNotEmpty() || drafts.values.any { it.isNotEmpty() } else drafts != original
    val clipboard = LocalClipboardManager.current

    // A reset sends no values, so the server drops the overrides of the key.
    suspend fun save(reset: Boolean) {
        val current = snapshot ?: return
        // Revision and key are captured before the request, so the update is sent against the
        // snapshot and key the user was editing when save was triggered.
        val revision = current.revision
        val entryKey = key
        request {
            // Without a languages list on the snapshot every draft is sent; otherwise only
            // nonblank values that differ from the stored ones, so unchanged and cleared languages
            // are left out.
            val values = if (snapshot?.languages.isNullOrEmpty()) {
                drafts
            } else {
                drafts.filter { (code, value) -> value.isNotBlank() && value != original[code] }
            }
            val data = controller.updateTranslation(actorId, revision, entryKey, if (reset) null else values)
            snapshot = data
            // After the update, stays on the saved key when the returned German catalog has it,
            // else falls back to the first German key.
            select(
                entryKey.takeIf { it in data.catalogs["de"].orEmpty() }
                    ?: data.catalogs["de"].orEmpty().keys.minOrNull().orEmpty(),
                data
            )
            status = if (reset) "admin.translation.reset_done" else "admin.translation.saved"
        }
    }

    // Runs on first composition and again whenever actorId changes.
    LaunchedEffect(actorId) { reload() }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(onClick = { scope.launch { reload() } }, enabled = !busy) {
            Text(tr("admin.refresh"))
        }
        if (snapshot != null) {
            OutlinedTextField(query, { query = it }, enabled = !busy, singleLine = true,
                label = { Text(tr("admin.translation.search")) }, modifier = Modifier.fillMaxWidth())
            // Selection is blocked while busy, creating or edited, so picking another key cannot
            // overwrite unsaved drafts.
            TranslationKeyList(matches, key, !busy && !creating && !edited) { selected ->
                snapshot?.let { select(selected, it) }
            }
            // Starts a new key with an empty key and empty drafts; the current language is kept.
            OutlinedButton(onClick = { key = ""; drafts = emptyMap(); creating = true }, enabled = !busy && !edited && !creating) {
                Text(tr("admin.translation.add"))
            }
            if (creating) {
                OutlinedTextField(key, { key = it.take(180) }, enabled = !busy,
                    singleLine = true, label = { Text(tr("admin.translation.new_key")) }, modifier = Modifier.fillMaxWidth())
            }
            if (creating || key.isNotEmpty()) {
                AdminSelection(tr("language.label"), language, languages.map { it.code to it.label }, !busy) {
                    language = it
                }
                // When editing a non-German language, the German draft is shown above as the
                // master text to translate.
                if (language != "de" && drafts["de"].orEmpty().isNotBlank()) {
                    Text(tr("admin.translation.master"), style = MaterialTheme.typography.labelLarge)
                    TranslationRichText(drafts["de"].orEmpty())
                }
                val value = drafts[language].orEmpty()
                OutlinedTextField(value, { drafts = drafts + (language to it) },
                    enabled = !busy, label = { Text(tr("admin.translation.value")) }, modifier = Modifier.fillMaxWidth(),
                    singleLine = false, maxLines = 8, minLines = 3)
                Text(tr("admin.translation.link_help"), style = MaterialTheme.typography.bodySmall)
                if (value.isNotBlank()) {
                    Text(tr("admin.translation.preview"), style = MaterialTheme.typography.labelLarge)
                    TranslationRichText(value, language)
                }
                val german = drafts["de"].orEmpty()
                // Transfer needs a valid key that does not clash with an existing one when
                // creating, a nonblank German text and at least one non-German language.
                val transferEnabled = !busy && translationKeyPattern.matches(key) &&
                    (!creating || key !in keys) && german.isNotBlank() && targets.isNotEmpty()
                // message starts as the failure key and is replaced only after setText returns, so
                // an IllegalStateException from the clipboard leaves the copy-failed message.
                OutlinedButton(onClick = {
                    var message = "admin.translation.prompt_copy_failed"
                    try {
                        clipboard.setText(AnnotatedString(adminTranslationPrompt(key, german, targets)))
                        message = "admin.translation.prompt_copied"
                    } catch (_: IllegalStateException) {
                    }
                    transferMessage = message
                }, enabled = transferEnabled) { Text(tr("admin.translation.copy_prompt")) }
                OutlinedTextField(translationResult, { translationResult = it; transferMessage = null },
                    enabled = transferEnabled, label = { Text(tr("admin.translation.result")) },
                    placeholder = { Text(adminTranslationExample(targets)) },
                    modifier = Modifier.fillMaxWidth(), singleLine = false, maxLines = 6, minLines = 2)
                OutlinedButton(onClick = {
                    val result = parseAdminTranslationResult(translationResult, german, targets.map { it.code }.toSet())
                    if (result == null) {
                        // A null parse result means the pasted text was rejected for this German
                        // text and these target codes; drafts stay untouched.
                        transferMessage = "admin.translation.result_invalid"
                    } else {
                        drafts = drafts + result
                        // If the language being edited is not among the parsed codes, the editor
                        // moves to the first target; transferEnabled ensures targets is not empty
                        // here.
                        if (language !in result) language = targets.first().code
                        translationResult = ""
                        transferMessage = "admin.translation.result_applied"
                    }
                }, enabled = transferEnabled && translationResult.isNotBlank()) { Text(tr("admin.translation.apply_result")) }
                transferMessage?.let { Text(tr(it), style = MaterialTheme.typography.bodySmall) }
                // Saving needs an edit and a key that passes the pattern and, when creating, is
                // not already taken.
                val canSave = edited && translationKeyPattern.matches(key) && (!creating || key !in keys) &&
                    if (snapshot?.languages.isNullOrEmpty()) {
                        // Without a languages list, every available language must hold a valid
                        // value, matching the full map that save sends in this case.
                        languageCodes.all { validAdminTranslationValue(drafts[it].orEmpty()) }
                    } else {
                        // Otherwise German must be nonblank, at least one value must change, and
                        // only changed values are validated, since unchanged ones are not sent.
                        drafts["de"].orEmpty().isNotBlank() &&
                            drafts.any { (code, text) -> text != original[code].orEmpty() } &&
                            drafts.all { (code, text) -> text == original[code].orEmpty() || validAdminTranslationValue(text) }
                    }
                Button(onClick = { scope.launch { save(reset = false) } }, enabled = !busy && canSave) {
                    Text(tr("admin.translation.save"))
                }
                // Cancel rebuilds drafts from the snapshot: an edited key is reselected, while
                // cancelled creation goes to the first key of the sorted list or closes the editor
                // if there is none.
                if (edited || creating) {
                    TextButton(onClick = {
                        snapshot?.let { select(if (creating) keys.firstOrNull().orEmpty() else key, it) }
                    }, enabled = !busy) { Text(tr("admin.cancel")) }
                }
                // Reset is offered only for an existing key that has an override in at least one
                // language, and not while drafts are edited.
                if (!creating && snapshot?.overrides?.values?.any { it.containsKey(key) } == true) {
                    OutlinedButton(onClick = { confirmReset = true }, enabled = !busy && !edited) {
                        Text(tr("admin.translation.reset"))
                    }
                }
            }
        }
        if (busy) Text(tr("admin.translation.loading"))
        status?.let { Text(tr(it)) }
        error?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
    }

    // The dialog closes before the reset save is launched, so it cannot be confirmed twice.
    if (confirmReset) {
        AlertDialog(onDismissRequest = { confirmReset = false },
            confirmButton = { TextButton(onClick = {
                confirmReset = false
                scope.launch { save(reset = true) }
            }) { Text(tr("admin.translation.reset_confirm")) } },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text(tr("admin.cancel")) } },
            title = { Text(tr("admin.translation.reset_confirm_title")) },
            text = { Text(tr("admin.translation.reset_confirm_text")) })
    }
}

/**
 * Shows the filtered keys as a single-choice list with a drawn scrollbar; the parent owns the
 * selection and receives clicks through onSelected.
 */
@Composable
private fun TranslationKeyList(
    matches: List<String>,
    selected: String,
    enabled: Boolean,
    onSelected: (String) -> Unit,
) {
    Text(tr("admin.translation.key"), style = MaterialTheme.typography.labelLarge)
    if (matches.isEmpty()) {
        Text(tr("admin.translation.no_matches"), style = MaterialTheme.typography.bodySmall)
        // With no matches, the list, its scroll state and the scroll effect are skipped.
        return
    }
    val scroll = rememberLazyListState()
    val rowHeight = 38.dp
    val outline = MaterialTheme.colorScheme.outlineVariant
    val thumb = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
    val shape = MaterialTheme.shapes.small
    // Brings the selected row into view when the matches or selection change; a selection absent
    // from matches gives -1, coerced to the top row. Rows already visible are not scrolled to, so
    // a click does not make the list jump.
    LaunchedEffect(matches, selected) {
        val index = matches.indexOf(selected).coerceAtLeast(0)
        if (scroll.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            scroll.scrollToItem(index)
        }
    }
    // The list shows at most eight rows; e.g. 3 matches give 114 dp and 20 matches give 304 dp,
    // leaving the rest to scroll.
    LazyColumn(state = scroll, modifier = Modifier
        .fillMaxWidth()
        .height(rowHeight * minOf(8, matches.size))
        .clip(shape)
        .border(1.dp, outline, shape)
        .selectableGroup()
        .drawWithContent {
            drawContent()
            // Scrollbar thumb, only drawn when the rows overflow the visible height.
            val contentHeight = rowHeight.toPx() * matches.size
            if (contentHeight > size.height) {
                // The thumb's share of the track equals the visible share of the content, with a
                // 16 dp minimum; for 20 rows in an 8-row view it is 304 × 304 / 760 ≈ 121.6 dp.
                val thumbHeight = maxOf(size.height * size.height / contentHeight, 16.dp.toPx())
                // The scroll position in pixels assumes each row is exactly rowHeight tall, which
                // the item height below sets.
                val offset = scroll.firstVisibleItemIndex * rowHeight.toPx() +
                    scroll.firstVisibleItemScrollOffset
                // Scroll progress from 0 to 1 moves the thumb from the top to size.height minus
                // thumbHeight; with 20 rows, an offset of 456 dp reaches the bottom.
                val top = (size.height - thumbHeight) * (offset / (contentHeight - size.height)).coerceIn(0f, 1f)
                drawRoundRect(thumb, topLeft = Offset(size.width - 5.dp.toPx(), top),
                    size = Size(3.dp.toPx(), thumbHeight), cornerRadius = CornerRadius(2.dp.toPx()))
            }
        }) {
        // Names serve as item keys, which works because the key list was made distinct.
        items(matches, key = { it }) { name ->
            Text(
                name,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(rowHeight)
                    .selectable(selected = name == selected, enabled = enabled, onClick = { onSelected(name) }),
            )
        }
    }
}
