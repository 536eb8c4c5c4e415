package de.teltedex.caldavmail.domain

/**
 * The setting that points the app at a MOrga cloud on this machine (the stand-in in stubs/)
 * instead of the fixed https://morga.example/api/v1: the system property `morga.cloudApiUrl`,
 * set by the start command and the tests before the first cloud call. Only an
 * http://127.0.0.1:<port>/api/v1 address is accepted (calendarOriginalPreviewApiUrl checks it).
 * It changes the address only; the plan the cloud reports still decides every feature.
 */
fun morgaCloudApiUrlSetting(): String? =
    System.getProperty("morga.cloudApiUrl")?.takeIf { it.isNotEmpty() }
