/*
 * On Android both scrollbars draw nothing and return Unit, so shared layouts can call them with
 * any state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun FolderScrollbar(
    state: LazyListState,
    modifier: Modifier = Modifier,
) = Unit

@Composable
internal fun DesktopMailTableScrollbar(
    state: ScrollState,
    modifier: Modifier,
) = Unit
