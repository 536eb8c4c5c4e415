package de.teltedex.caldavmail.domain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Runs widget refreshes started by a broadcast, which must outlive the receiver's onReceive. One
 * failed refresh does not cancel the others.
 */
internal val widgetRefreshScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
