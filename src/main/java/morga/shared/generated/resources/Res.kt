package morga.shared.generated.resources

import de.teltedex.caldavmail.R

/**
 * Stands where the multiplatform build's generated Compose resource accessors stood: the Android
 * build keeps these texts in res/values/strings.xml, so each name maps to its R.string id and the
 * callers read it with androidx.compose.ui.res.stringResource.
 */
object Res {
    object string {
        val cancel: Int get() = R.string.cancel
        val dav_device_delete_confirm: Int get() = R.string.dav_device_delete_confirm
        val dav_device_delete_message: Int get() = R.string.dav_device_delete_message
        val dav_device_delete_title: Int get() = R.string.dav_device_delete_title
        val device_export_activate_confirm: Int get() = R.string.device_export_activate_confirm
        val disable_device_export_cancel: Int get() = R.string.disable_device_export_cancel
        val remove: Int get() = R.string.remove
        val remove_account: Int get() = R.string.remove_account
    }
}
