/*
 * Maps each reader image action to the button that shows it and the text key displayed while it
 * runs.
 */
package de.teltedex.caldavmail.ui

enum class ReaderImageAction(
    val button: ReaderImageButton,
    val progressKey: String,
) {
    LOAD_IMAGES(
        button = ReaderImageButton.LOAD_IMAGES,
        progressKey = "mail.loading_images",
    ),
    LOAD_PROVIDER(
        button = ReaderImageButton.MORE_CONTENT,
        progressKey = "mail.loading_more_content",
    ),
    /**
     * Shares its button with LOAD_PROVIDER but its progress key with TRUST_SENDER.
     */
    TRUST_PROVIDER(
        button = ReaderImageButton.MORE_CONTENT,
        progressKey = "mail.saving_image_origin",
    ),
    TRUST_SENDER(
        button = ReaderImageButton.TRUST_SENDER,
        progressKey = "mail.saving_image_origin",
    ),
}
