/*
 * Implements DiagnosticService on Android by delegating logging, status, clearing and reporting to
 * a DiagnosticLogWriter kept in the app's no-backup files directory. Each call builds a new writer
 * over that directory, so all persistent state lives on disk rather than in this object.
 * Suspending calls move file work onto the IO dispatcher and answer with a DiagnosticStatus read
 * back from the writer. A report made by createReport lands in the cache directory, and share then
 * hands that file to a chooser through a FileProvider URI.
 */
package de.teltedex.caldavmail.domain

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import de.teltedex.caldavmail.protocol.DiagnosticLogWriter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object AndroidDiagnosticService : DiagnosticService {
    fun context(): Context = AndroidStorageEnvironment.applicationContext()

    fun writer(): DiagnosticLogWriter = DiagnosticLogWriter(File(context().noBackupFilesDir, "diagnostics"))

    // Records the runtime environment once when the service is first used.
    init {
        // runCatching swallows any failure here, so a problem while recording the environment
        // never prevents the object from initialising.
        runCatching {
            val applicationContext = context()
            writer().log(
                "INFO",
                "environment",
                "app=${androidAppVersion()} package=${applicationContext.packageName} " +
                    "os=Android ${Build.VERSION.RELEASE} api=${Build.VERSION.SDK_INT} " +
                    "device=${Build.MANUFACTURER} ${Build.MODEL}",
                null,
                false,
            )
        }
    }

    override fun info(event: String, detail: String, extendedOnly: Boolean) {
        writer().log("INFO", event, detail, null, extendedOnly)
    }

    override fun warning(event: String, detail: String, extendedOnly: Boolean) {
        writer().log("WARN", event, detail, null, extendedOnly)
    }

    override fun error(event: String, error: Throwable, detail: String) {
        writer().log("ERROR", event, detail, error, false)
    }

    override suspend fun status(): DiagnosticStatus = withContext(Dispatchers.IO) {
        writer().status()
    }

    override suspend fun setExtendedEnabled(enabled: Boolean): DiagnosticStatus = withContext(Dispatchers.IO) {
        val current = writer()
        // Enabling stores an expiry one day from now and disabling stores 0; for example, enabling
        // at 1,000 ms stores 86,401,000.
        current.setExtendedUntilEpochMillis(
            if (enabled) System.currentTimeMillis() + EXTENDED_DURATION_MILLIS else 0L,
        )
        current.status()
    }

    override suspend fun clear(): DiagnosticStatus = withContext(Dispatchers.IO) {
        // Status is read after clearing, so the returned totalBytes reflects the emptied log.
        writer().clear()
        writer().status()
    }

    override suspend fun createReport(): DiagnosticReport = withContext(Dispatchers.IO) {
        val context = context()
        val directory = File(context.cacheDir, "diagnostics").apply { mkdirs() }
        // Drop reports older than one hour.
        directory.listFiles()
            ?.filter { System.currentTimeMillis() - it.lastModified() > 60L * 60L * 1000L }
            ?.forEach { it.delete() }
        // The millisecond timestamp keeps reports created at different moments from overwriting
        // one another.
        val file = File(directory, "MOrga-Diagnose-${System.currentTimeMillis()}.txt")
        writer().createReport(
            file,
            listOf(
                "App: MOrga ${androidAppVersion()}",
                "Paket: ${context.packageName}",
                "Plattform: Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                "Gerät: ${Build.MANUFACTURER} ${Build.MODEL}",
            ),
        )
        // The length is read after the writer has finished, so it gives the size of the written
        // report.
        DiagnosticReport(file.absolutePath, file.length())
    }

    override suspend fun share(report: DiagnosticReport): DiagnosticShareResult = withContext(Dispatchers.Main) {
        val context = context()
        val file = File(report.path)
        // Canonical paths resolve ".." segments and symlinks, and the trailing separator stops a
        // sibling directory whose name merely begins with the cache path from matching; otherwise
        // require throws IllegalArgumentException.
        require(
            file.isFile &&
                file.canonicalPath.startsWith(context.cacheDir.canonicalPath + File.separator),
        ) { "Der Diagnosebericht liegt nicht im privaten temporären App-Verzeichnis." }
        // getUriForFile throws IllegalArgumentException when no provider registered under this
        // authority covers the file.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(SUPPORT_EMAIL))
            putExtra(Intent.EXTRA_SUBJECT, "MOrga Diagnosebericht")
            putExtra(Intent.EXTRA_TEXT, "Bitte beschreiben Sie kurz, was unmittelbar vor dem Problem passiert ist.")
            putExtra(Intent.EXTRA_STREAM, uri)
            // Setting clipData together with the read-grant flag lets the receiving app open the
            // content URI.
            clipData = ClipData.newRawUri("MOrga Diagnosebericht", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, "Diagnosebericht senden")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
        DiagnosticShareResult(
            true,
            "Der Mail-/Teilen-Dialog wurde geöffnet. Versand und Empfänger können Sie dort kontrollieren.",
        )
    }

    /**
     * Packs the writer's extended flag, expiry and byte total into the status returned by status,
     * setExtendedEnabled and clear.
     */
    private fun DiagnosticLogWriter.status() = DiagnosticStatus(
        isExtendedEnabled(),
        extendedUntilEpochMillis(),
        totalBytes(),
    )
}

private const val SUPPORT_EMAIL = "support@app.example"
private const val EXTENDED_DURATION_MILLIS = 24L * 60L * 60L * 1000L
