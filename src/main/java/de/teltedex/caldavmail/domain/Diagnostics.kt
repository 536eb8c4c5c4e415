/*
 * Logs start and success events around a block; on any failure it logs an error and rethrows the
 * same throwable.
 */
package de.teltedex.caldavmail.domain

inline fun <T> DiagnosticService.operation(
    event: String,
    detail: String = "",
    block: () -> T
): T {
    info("$event.start", detail, true)
    return try {
        block().also { info("$event.success", detail, true) }
    } catch (error: Throwable) {
        this.error(event, error, detail)
        throw error
    }
}
