/*
 * Chooses the API base URL. Without preview, or with a null or empty request, it returns the fixed
 * default. Otherwise it accepts only a loopback http URL whose port is 1 to 65535, and drops one
 * trailing slash.
 */
package de.teltedex.caldavmail.domain

fun getCalendarOriginalsEnabled(): Boolean = true

fun calendarOriginalAndroidPreviewAllowed(packageName: String, debuggable: Boolean): Boolean =
    debuggable && packageName == "com.example.morga.originaltest"

fun calendarOriginalPreviewApiUrl(preview: Boolean, request: String?): String {
    if (!preview || request.isNullOrEmpty()) return "https://morga.example/api/v1"
    val port = Regex("^http://127[.]0[.]0[.]1:([0-9]{1,5})/api/v1/?$")
        .matchEntire(request)?.groupValues?.get(1)?.toInt()
    require(port != null && port in 1..65535) {
        "The isolated original preview API must use http://127.0.0.1:<port>/api/v1."
    }
    return request.removeSuffix("/")
}
