/*
 * Logs diagnostic events, where info and warning can be limited to extended mode, and offers
 * suspending calls to read status, switch extended mode, clear, build a report and share it.
 */
package de.teltedex.caldavmail.domain

interface DiagnosticService {
    fun info(event: String, detail: String = "", extendedOnly: Boolean = false)
    fun warning(event: String, detail: String = "", extendedOnly: Boolean = false)
    fun error(event: String, error: Throwable, detail: String = "")
    suspend fun status(): DiagnosticStatus
    suspend fun setExtendedEnabled(enabled: Boolean): DiagnosticStatus
    suspend fun clear(): DiagnosticStatus
    suspend fun createReport(): DiagnosticReport
    suspend fun share(report: DiagnosticReport): DiagnosticShareResult
}
