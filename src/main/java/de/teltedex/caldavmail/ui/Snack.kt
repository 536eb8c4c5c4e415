/*
 * A padded horizontal row that centres its children vertically, with 16 dp at the sides and 12 dp
 * above and below.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One line of a [Snacky] notice, padded like a snackbar's text. */
@Composable
internal fun Snack(content: @Composable RowScope.() -> Unit) {
    // Because the content runs in RowScope, callers can give text a weight and so place a trailing
    // action at the end.
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
