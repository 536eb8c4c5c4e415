package de.teltedex.caldavmail.ui

/** Keys of button texts several dialogs share, named after the button, for tr(). */
internal object I18nKey {
    const val BTN_GET_NEW_FOLDERS = "common.reload"
    const val BTN_SAVE = "common.save"
    const val BTN_CANCEL = "common.cancel"
}
