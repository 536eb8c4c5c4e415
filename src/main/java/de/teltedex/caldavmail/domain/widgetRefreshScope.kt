package de.teltedex.caldavmail.domain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Outlives the broadcast that starts a widget refresh (goAsync); SupervisorJob keeps one failed
 * refresh from cancelling later ones, and the reads behind a refresh suit the IO dispatcher.
 */
internal val widgetRefreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
