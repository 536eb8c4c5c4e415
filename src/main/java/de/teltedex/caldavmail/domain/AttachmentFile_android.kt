/*
 * Copies an attachment into its own cache subdirectory on the IO dispatcher, then, on the main
 * thread, builds a view or share intent for its FileProvider URI and starts it. The two local
 * flags are shared between the try and finally blocks, so a copy that was never handed to another
 * app is removed.
 */
package de.teltedex.caldavmail.domain

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Writes the attachment into the app's cache, exposes it through FileProvider
 * and launches ACTION_VIEW or the system share chooser. Cached entries older
 * than a day are removed first; the new copy is deleted again if it could not
 * be handed off to another app.
 */
suspend fun openAttachmentFile(
    fileName: String,
    mimeType: String?,
    source: AttachmentFileSource,
    shareTitle: String? = null,
    write: (OutputStream) -> Unit,
) {
    val context = AndroidStorageEnvironment.applicationContext()
    val resolvedName = attachmentFileName(fileName)
    // This is assigned before any bytes are written, so a file left behind by a throwing write
    // callback is still deleted.
    var cachedFile: File? = null
    var handedOff = false
    try {
        val file = withContext(Dispatchers.IO) {
            val directory = File(context.cacheDir, source.directory).apply { mkdirs() }
            // Only direct entries of the source directory are checked, and these are the per-call
            // UUID folders, so a folder modified more than 24 hours ago is removed with its
            // contents.
            val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
            directory.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { staleFile ->
                staleFile.deleteRecursively()
            }
            // A fresh random folder keeps attachments with the same name from overwriting each
            // other, and check throws IllegalStateException if it cannot be created.
            val cacheDirectory = File(directory, UUID.randomUUID().toString())
            check(cacheDirectory.mkdir())
            File(cacheDirectory, resolvedName).also { output ->
                cachedFile = output
                output.outputStream().buffered().use(write)
            }
        }
        withContext(Dispatchers.Main) {
            val authority = context.packageName + ".fileprovider"
            val uri = FileProvider.getUriForFile(context, authority, file)
            // The helper's type wins, the content resolver is asked only when it returns null, and
            // octet-stream is the last fallback.
            val resolvedType = attachmentOpeningMimeType(mimeType.orEmpty(), file.name) ?: context.contentResolver.getType(uri)
            val intent = if (shareTitle == null) {
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, resolvedType ?: "application/octet-stream")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            } else {
                Intent(Intent.ACTION_SEND).apply {
                    type = resolvedType ?: "application/octet-stream"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Setting ClipData lets the read grant reach the app picked in the chooser.
                    clipData = ClipData.newRawUri(file.name, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }.let { shareIntent -> Intent.createChooser(shareIntent, shareTitle) }
            }
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            handedOff = true
        }
    } catch (exception: ActivityNotFoundException) {
        // The finally block still runs after this rethrow, so the unused copy is deleted.
        throw IllegalStateException("Für diesen Dateityp ist keine passende App installiert.", exception)
    } finally {
        val file = cachedFile
        if (!handedOff && file != null) {
            // NonCancellable lets cleanup finish even if the coroutine was cancelled; the parent
            // folder is deleted after the file, once it is empty.
            withContext(NonCancellable + Dispatchers.IO) {
                file.delete()
                file.parentFile?.delete()
            }
        }
    }
}
