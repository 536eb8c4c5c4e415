/*
 * Describes one separate window; its content receives a callback that closes it.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable

data class MailWindowRequest(
    val id: String,
    val title: String,
    val content: @Composable (closeWindow: () -> Unit) -> Unit,
)
