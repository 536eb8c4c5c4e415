/*
 * Shared mutable holder for a weakly referenced Activity and a pending Boolean result awaiting
 * completion.
 */
package de.teltedex.caldavmail.domain

import android.app.Activity
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred

internal object AndroidCalendarPermissionBridge {
    var activity: WeakReference<Activity> = WeakReference(null)
    var pending: CompletableDeferred<Boolean>? = null
}
