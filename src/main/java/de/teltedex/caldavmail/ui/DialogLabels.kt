package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable

/** The confirm button text of the app's simple dialogs. */
@Composable
internal fun confirmLabel(): String = tr("common.ok")

/** The retry button text after a failed load. */
@Composable
internal fun retryLabel(): String = tr("common.retry")
