/*
 * Resolves JVM zones: the system zone counts only if contactTimeZone accepts it, and planning uses
 * a confirmed id that ZoneId.of parses, otherwise the system default.
 */
package de.teltedex.caldavmail.domain

import java.time.ZoneId

fun detectedUserTimeZoneId(): String? =
    runCatching {
        ZoneId.systemDefault().id
            .takeIf { contactTimeZone(it, "en", currentMorgaEpochMillis()) != null }
    }.getOrNull()

fun userPlanningZone(setting: UserTimeZoneSetting): ZoneId =
    if (setting.isConfirmed()) runCatching { ZoneId.of(setting.id) }.getOrElse { ZoneId.systemDefault() }
    else ZoneId.systemDefault()
