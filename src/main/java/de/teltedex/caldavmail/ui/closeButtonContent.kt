package de.teltedex.caldavmail.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The icon of a banner's close button; the button itself carries the description. */
@Composable
internal fun closeButtonContent() {
    Icon(Icons.Default.Close, contentDescription = null)
}
