/*
 * Describes one HTML message page: keys identifying the content and when it must reload, whether
 * it is a placeholder, and lazy builders for the HTML and text zoom that run only when called.
 * withImageProgress and withImageUpdate return new pages that share the same builder lambdas and
 * change only the header or the image-update fields. keepsRenderedPage compares this page with its
 * replacement to decide whether the already rendered view can stay.
 */
package de.teltedex.caldavmail.ui

class PlatformHtmlMessagePage(
    val id: String,
    val contentKey: String,
    val reloadKey: String,
    val placeholder: Boolean = false,
    val allowExternalImages: Boolean,
    val readerHeader: PlatformHtmlMessageHeader? = null,
    val buildDocumentTextZoomPercent: () -> Int,
    val buildHtml: () -> String,
    val imageUpdateKey: String? = null,
    val imageUpdateVersion: Int = 0,
    val imageUpdateFinished: Boolean = false
) {
    /**
     * The progress label fills only the label slot for the button the action targets, and only if
     * that slot is null, so existing labels win. Example: a LOAD_IMAGES action with a null
     * loadImagesLabel sets it to the progress label, while moreContentLabel stays null. Without a
     * header the progress is dropped, since header stays null.
     */
    fun withImageProgress(progress: ReaderImageActionProgress): PlatformHtmlMessagePage {
        val note = progress.label
        val header = readerHeader?.copy(
            loadImagesLabel = readerHeader.loadImagesLabel
                ?: note.takeIf { progress.action.button == ReaderImageButton.LOAD_IMAGES },
            moreContentLabel = readerHeader.moreContentLabel
                ?: note.takeIf { progress.action.button == ReaderImageButton.MORE_CONTENT },
            trustSenderLabel = readerHeader.trustSenderLabel
                ?: note.takeIf { progress.action.button == ReaderImageButton.TRUST_SENDER },
            imageActionProgress = progress
        )
        // Rebuilt by hand because this is not a data class; every field except the header is
        // passed through unchanged.
        return PlatformHtmlMessagePage(
            id = id,
            contentKey = contentKey,
            reloadKey = reloadKey,
            placeholder = placeholder,
            allowExternalImages = allowExternalImages,
            readerHeader = header,
            buildDocumentTextZoomPercent = buildDocumentTextZoomPercent,
            buildHtml = buildHtml,
            imageUpdateKey = imageUpdateKey,
            imageUpdateVersion = imageUpdateVersion,
            imageUpdateFinished = imageUpdateFinished
        )
    }

    /**
     * Changes only the image-update owner, version and finished flag; the header and builders
     * carry over as they are.
     */
    fun withImageUpdate(owner: String, version: Int, finished: Boolean): PlatformHtmlMessagePage =
        PlatformHtmlMessagePage(
            id = id,
            contentKey = contentKey,
            reloadKey = reloadKey,
            placeholder = placeholder,
            allowExternalImages = allowExternalImages,
            readerHeader = readerHeader,
            buildDocumentTextZoomPercent = buildDocumentTextZoomPercent,
            buildHtml = buildHtml,
            imageUpdateKey = owner,
            imageUpdateVersion = version,
            imageUpdateFinished = finished
        )

    /**
     * Only reloadKey, placeholder and owner matter here, so a page whose version, finished flag,
     * contentKey or allowExternalImages changed still keeps the rendered page.
     */
    fun keepsRenderedPage(updated: PlatformHtmlMessagePage): Boolean =
        reloadKey == updated.reloadKey && placeholder == updated.placeholder &&
            // Differing image update owners force a re-render; a missing owner on either side does not.
            (imageUpdateKey == null || updated.imageUpdateKey == null ||
                imageUpdateKey == updated.imageUpdateKey)
}
