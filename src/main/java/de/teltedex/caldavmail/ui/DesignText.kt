package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable

/**
 * Labels of the design prototype live under "design." in the catalogs.
 */
@Composable
internal fun designText(key: String): String = tr("design.$key")
