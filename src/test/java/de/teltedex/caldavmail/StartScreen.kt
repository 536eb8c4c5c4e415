package de.teltedex.caldavmail

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidkeystore.AndroidKeyStoreStandIn
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts MainActivity as Android would (create, start, resume, visible) and lets it settle. */
internal fun startMainActivity(): MainActivity {
    AndroidKeyStoreStandIn.install()
    startAppProviders()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/**
 * Creates the manifest's androidx.startup provider as Android does when the process starts, so
 * WorkManager is initialized; Robolectric creates no manifest provider. WorkManager keeps its first
 * instance for the JVM, so a later call fails and is ignored.
 */
internal fun startAppProviders() {
    runCatching { Robolectric.setupContentProvider(InitializationProvider::class.java, "de.example.morga.androidx-startup") }
}

/** The texts the window shows: Compose semantics texts and plain TextViews, in tree order. */
internal fun visibleTexts(view: View): List<String> = when {
    view is ViewRootForTest -> semanticsTexts(view.semanticsOwner.unmergedRootSemanticsNode)
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}.filter(String::isNotBlank)

private fun semanticsTexts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.children.flatMap(::semanticsTexts)

/** Draws the window into a PNG (needs Robolectric's native graphics). */
internal fun writeScreenshot(view: View, file: File) {
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
