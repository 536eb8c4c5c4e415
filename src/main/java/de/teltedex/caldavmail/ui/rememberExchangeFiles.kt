package de.teltedex.caldavmail.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ExchangeFiles through Android's document picker (Storage Access Framework): read lets the user
 * open a file, write lets them choose where to save one. Each call suspends until the picker
 * returns; a cancelled picker reads as null and writes as false, so callers show no result.
 */
@Composable
fun rememberExchangeFiles(): ExchangeFiles {
    val resolver = LocalContext.current.contentResolver
    // The picker answers through this launcher; the pending call waits on the deferred it left.
    val pending = remember { arrayOfNulls<CompletableDeferred<Uri?>>(1) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        pending[0]?.complete(result.data?.data?.takeIf { result.resultCode == Activity.RESULT_OK })
    }
    return remember(resolver, launcher) {
        object : ExchangeFiles {
            suspend fun pick(intent: Intent): Uri? {
                val answer = CompletableDeferred<Uri?>()
                pending[0]?.cancel()
                pending[0] = answer
                launcher.launch(intent.addCategory(Intent.CATEGORY_OPENABLE))
                return answer.await()
            }

            override suspend fun read(type: ExchangeFileType, maxBytes: Int): ByteArray? {
                // Other apps label vCard and iCalendar files inconsistently, so every file is offered.
                val uri = pick(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(type.mimeType, "text/*", "application/octet-stream"))) ?: return null
                return withContext(Dispatchers.IO) {
                    val bytes = checkNotNull(resolver.openInputStream(uri)) { "exchange.import" }.use { it.readNBytes(maxBytes + 1) }
                    // One byte past the limit is read only to tell a too large file from one at the limit.
                    require(bytes.size <= maxBytes) { "invitation.attachment_too_large" }
                    bytes
                }
            }

            override suspend fun write(type: ExchangeFileType, name: String, bytes: ByteArray): Boolean {
                val uri = pick(Intent(Intent.ACTION_CREATE_DOCUMENT).setType(type.mimeType).putExtra(Intent.EXTRA_TITLE, name)) ?: return false
                withContext(Dispatchers.IO) {
                    checkNotNull(resolver.openOutputStream(uri, "wt")) { "exchange.export" }.use { it.write(bytes) }
                }
                return true
            }

            /** Writes, then reads the file back, so a backup counts only once it is stored intact. */
            override suspend fun writeVerified(type: ExchangeFileType, name: String, bytes: ByteArray): Boolean {
                val uri = pick(Intent(Intent.ACTION_CREATE_DOCUMENT).setType(type.mimeType).putExtra(Intent.EXTRA_TITLE, name)) ?: return false
                return withContext(Dispatchers.IO) {
                    checkNotNull(resolver.openOutputStream(uri, "wt")) { "exchange.export" }.use { it.write(bytes) }
                    val stored = resolver.openInputStream(uri)?.use { it.readNBytes(bytes.size + 1) }
                    check(stored.contentEquals(bytes)) { "contacts.upgrade_backup_verification_failed" }
                    true
                }
            }
        }
    }
}
