package de.teltedex.caldavmail.domain

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * MainActivity hands itself over on every creation, so the device calendar gateway can ask for the
 * calendar permission (request 4103) from whichever Activity is current. The reference is weak.
 */
fun initializeDeviceCalendarAccess(activity: Activity) {
    AndroidCalendarPermissionBridge.activity = WeakReference(activity)
}

/**
 * The result of request 4103 resumes the gateway's waiting requestPermission; a result with
 * nothing waiting is dropped.
 */
fun completeDeviceCalendarPermissionRequest(granted: Boolean) {
    AndroidCalendarPermissionBridge.pending?.complete(granted)
    AndroidCalendarPermissionBridge.pending = null
}
