package de.teltedex.caldavmail.ui

import androidx.compose.ui.graphics.Color
import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * The dot of an own publication: a publication is known by its name on every device, so its
 * colour follows from the name and matches wherever the same calendar is published from.
 */
internal fun MorgaCloudController.publicationColor(name: String): Color = calendarColor(name)
