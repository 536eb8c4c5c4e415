/*
 * Reads, loads and edits a mail or signature body, either in a rich editor driven by JavaScript on
 * `window.morgaRich` or in a plain Compose text field. `SignatureTextEditor` owns the choice
 * between the two. Going from rich to plain first pulls the rich editor's pending content through
 * `snapshot.read` and pushes it to `onChange`, so the plain field starts from the latest text.
 * Going back to rich needs no such step.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Flushes pending rich-editor changes, then evaluates to `window.morgaPendingMailChange`, or to
 * null when that is null or undefined; `decodeMailEditorSnapshot` parses the result.
 */
internal const val mailEditorSnapshotScript =
    "(() => { window.morgaRich.flushChanges(); return window.morgaPendingMailChange ?? null; })()"

/**
 * `raw` must be non-null or `checkNotNull` throws. A JSON null means nothing is pending and yields
 * null. Otherwise the object needs primitive "text" and "html" entries, or
 * `getValue`/`jsonPrimitive` throw.
 */
internal fun decodeMailEditorSnapshot(raw: String?): MailEditorBody? {
    val value = Json.parseToJsonElement(checkNotNull(raw))
    if (value == JsonNull) return null
    val obj = value.jsonObject
    return MailEditorBody(
        text = obj.getValue("text").jsonPrimitive.content,
        html = obj.getValue("html").jsonPrimitive.content,
    )
}

@Composable
fun SignatureTextEditor(
    body: MailEditorBody,
    placeholder: String,
    enabled: Boolean,
    onChange: (MailEditorBody) -> Unit,
    modifier: Modifier,
    snapshot: MailEditorSnapshot,
) {
    var plainText by remember { mutableStateOf(false) }
    // True while a snapshot read is running; it disables the toggle so a second tap cannot launch
    // a parallel read.
    var switching by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column {
        if (plainText) {
            PlainMailTextEditor(
                body = body.text,
                placeholder = placeholder,
                enabled = enabled,
                onChange = onChange,
                modifier = modifier,
                startBeforePrefill = false,
            )
        } else {
            MailTextEditor(
                body = body,
                placeholder = placeholder,
                enabled = enabled,
                onChange = onChange,
                modifier = modifier,
                fitToContainer = true,
                snapshot = snapshot,
            )
        }
        // The toggle appears only when `platformMailWindowsSupported()` returns false.
        if (!platformMailWindowsSupported()) {
            TextButton(
                onClick = {
                    if (plainText) {
                        plainText = false
                    } else {
                        switching = true
                        scope.launch {
                            // Take over the rich editor's latest content before switching to plain text.
                            try {
                                // A missing `read` or a null snapshot leaves the body unchanged,
                                // but the switch still happens.
                                val current = snapshot.read?.invoke()
                                if (current != null) onChange(current)
                            } catch (_: TimeoutCancellationException) {
                            } catch (error: CancellationException) {
                                // A real cancellation propagates, so `plainText` is never set for
                                // a cancelled switch.
                                throw error
                            } catch (_: Exception) {
                            } finally {
                                // Runs on every path, including cancellation, so the button is
                                // re-enabled.
                                switching = false
                            }
                            plainText = true
                        }
                    }
                },
                enabled = enabled && !switching,
            ) {
                Text(tr(if (plainText) "account.signature_edit_formatted" else "account.signature_edit_plain"))
            }
        }
    }
}

/**
 * `setEnabled` runs before `loadMail`. A null html becomes an empty string, and the last flag is
 * true only when both inputs are: enabled=true with startBeforePrefill=false passes false.
 */
internal fun mailEditorLoad(body: MailEditorBody, enabled: Boolean, startBeforePrefill: Boolean): String =
    "window.morgaRich.setEnabled(${enabled});" +
        "window.morgaRich.loadMail(${jsString(body.text)},${jsString(body.html.orEmpty())},${enabled && startBeforePrefill});"

@Composable
fun PlainMailTextEditor(
    body: String,
    placeholder: String,
    enabled: Boolean,
    onChange: (MailEditorBody) -> Unit,
    modifier: Modifier,
    startBeforePrefill: Boolean,
) {
    val focusRequester = remember { FocusRequester() }
    var editorValue by remember { mutableStateOf(TextFieldValue(body, TextRange.Zero)) }
    // If `body` changed from outside, e.g. to "Hi" while the field holds "H", a new value is built
    // from `body` and keeps the old selection.
    val value = editorValue.takeIf { it.text == body } ?: TextFieldValue(body, editorValue.selection)

    // Keyed on `Unit`, so focus is requested at most once, on first composition.
    LaunchedEffect(Unit) { if (enabled && startBeforePrefill) focusRequester.requestFocus() }
    OutlinedTextField(
        value = value,
        onValueChange = {
            editorValue = it
            if (it.text != body) onChange(MailEditorBody(it.text, ""))
        },
        modifier = modifier.focusRequester(focusRequester),
        enabled = enabled,
        placeholder = { Text(placeholder) },
    )
}
