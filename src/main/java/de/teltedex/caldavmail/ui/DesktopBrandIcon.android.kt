/*
 * Android version of the desktop brand icon draws nothing at all.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun PlatformDesktopBrandIcon(modifier: Modifier) = Unit
