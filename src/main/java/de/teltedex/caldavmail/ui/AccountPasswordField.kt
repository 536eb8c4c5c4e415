/*
 * A single-line password field with its own show/hide toggle, drawn as an eye icon. Whether the
 * text is revealed is kept in local state that starts masked and resets to masked whenever
 * visibilityKey changes. Tapping the toggle flips that state, which switches both the text masking
 * and the slash across the icon. An optional save button sits beside the toggle.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The caller owns the text through value and onValueChange; only the reveal state lives inside
 * this composable.
 */
@Composable
fun AccountPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isError: Boolean = false,
    supportingText: (@Composable () -> Unit)? = null,
    saveButton: (@Composable () -> Unit)? = null,
    visibilityKey: Any? = null,
    readOnly: Boolean = false,
) {
    // Reset visibility whenever visibilityKey changes
    var isVisible by remember(visibilityKey) { mutableStateOf(false) }
    // The key names the action a tap will perform, so a revealed field is described as hide and a
    // masked one as show.
    val desc = tr(
        if (isVisible) "account.hide_password" else "account.show_password"
    )

    // With singleLine and a password keyboard, the masking follows isVisible: None shows plain
    // text, PasswordVisualTransformation hides it.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        label = label,
        trailingIcon = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The toggle follows enabled but ignores readOnly, so a read-only field can still
                // be revealed.
                IconButton(
                    onClick = { isVisible = !isVisible },
                    enabled = enabled,
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        // The label is set on the button, because the Canvas inside has no
                        // semantics of its own.
                        contentDescription = desc
                    },
                ) {
                    // The colour is read here in composition, because the Canvas draw block cannot
                    // read composition locals.
                    val tint = LocalContentColor.current
                    Canvas(modifier = Modifier.size(21.dp)) {
                        // All sizes scale with the canvas; at 21dp the stroke is about 1.6dp and
                        // the inset about 1.7dp.
                        val sw = size.width * 0.075f
                        // The oval spans 8% to 92% of the width and 23% to 77% of the height, so
                        // it is centred like the pupil.
                        val inset = size.width * 0.08f
                        // Eye shape (oval)
                        drawOval(
                            color = tint,
                            topLeft = Offset(inset, size.height * 0.23f),
                            size = Size(size.width * 0.84f, size.height * 0.54f),
                            style = Stroke(width = sw),
                        )
                        // Pupil
                        drawCircle(
                            color = tint,
                            radius = size.width * 0.12f,
                        )
                        // Slash only while the password is masked
                        if (!isVisible) {
                            // The slash runs corner to corner from 12% to 88%, marking the text as
                            // hidden.
                            drawLine(
                                color = tint,
                                start = Offset(size.width * 0.12f, size.height * 0.12f),
                                end = Offset(size.width * 0.88f, size.height * 0.88f),
                                strokeWidth = sw,
                            )
                        }
                    }
                }
                // The save button comes after the toggle in the same row; when it is null, only
                // the toggle shows.
                saveButton?.invoke()
            }
        },
        visualTransformation = if (isVisible) VisualTransformation.None
        else PasswordVisualTransformation(),
        supportingText = supportingText,
        isError = isError,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}
