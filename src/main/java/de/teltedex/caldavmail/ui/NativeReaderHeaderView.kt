package de.teltedex.caldavmail.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The reader header laid over each pager page (HtmlPagerAdapter): subject, sender, time and
 * recipient of the page's message and, while its remote images are blocked, the note and the
 * buttons that load them. It is a plain view, not Compose, so it is measured before the page's
 * document is built (withStaticReaderHeaderMetrics leaves room for it) and slides up with the
 * page's scroll. A button reports its ReaderImageButton's name to the page's action.
 */
internal class NativeReaderHeaderView(context: Context) : LinearLayout(context) {
    private val subject = text(20f, Typeface.BOLD)
    private val sender = text(15f, Typeface.NORMAL)
    private val details = text(13f, Typeface.NORMAL)
    private val imagesNote = text(13f, Typeface.NORMAL)
    private val buttons = ReaderImageButton.entries.associateWith { Button(context).apply { isAllCaps = false } }
    private var header: PlatformHtmlMessageHeader? = null

    /** The image action whose progress the buttons show now, null when none runs. */
    var imageActionProgress: ReaderImageActionProgress? = null
        private set

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        val padding = (14 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding / 2)
        addView(subject)
        addView(sender)
        addView(details)
        addView(imagesNote)
        val row = LinearLayout(context).apply { orientation = HORIZONTAL }
        buttons.values.forEach(row::addView)
        addView(row)
    }

    private fun text(sizeSp: Float, style: Int) = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setTypeface(typeface, style)
        setTextColor(Color.rgb(0x26, 0x38, 0x3c))
    }

    fun bind(header: PlatformHtmlMessageHeader, onAction: (String) -> Unit) {
        this.header = header
        subject.text = header.subject
        sender.text = header.sender
        details.text = listOf(header.time, header.recipient.orEmpty()).filter { it.isNotBlank() }.joinToString(" · ")
        details.visibility = if (details.text.isEmpty()) View.GONE else View.VISIBLE
        imagesNote.text = header.externalImagesBlockedLabel.orEmpty()
        imagesNote.visibility = if (header.externalImagesBlockedLabel == null) View.GONE else View.VISIBLE
        buttons.forEach { (button, view) -> view.setOnClickListener { onAction(button.name) } }
        showImageActionProgress(header.imageActionProgress)
    }

    /** Shows [progress] on its button (busy, not clickable); the other buttons keep their labels. */
    fun showImageActionProgress(progress: ReaderImageActionProgress?) {
        imageActionProgress = progress
        val bound = header ?: return
        buttons.forEach { (button, view) ->
            val idle = when (button) {
                ReaderImageButton.LOAD_IMAGES -> bound.loadImagesLabel
                ReaderImageButton.MORE_CONTENT -> bound.moreContentLabel
                ReaderImageButton.TRUST_SENDER -> bound.trustSenderLabel
            }
            view.visibility = if (idle == null) View.GONE else View.VISIBLE
            view.text = progress.buttonLabel(button, idle.orEmpty())
            view.isEnabled = progress == null
        }
    }
}
