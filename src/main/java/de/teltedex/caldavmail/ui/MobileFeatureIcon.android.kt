/*
 * Maps app sections and mobile actions to drawable resources and loads them as Compose painters.
 * Section icons are optional: a section without a drawable yields null, and the painter function
 * then returns null without loading anything.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.shared.R

@Composable
fun platformMobileFeaturePainter(section: AppSection): Painter? {
    val resource = mobileFeatureIconResource(section) ?: return null
    return painterResource(id = resource)
}

fun mobileFeatureIconResource(section: AppSection): Int? =
    when (section) {
        AppSection.MAIL -> R.drawable.morga_switch_mail
        AppSection.CALENDAR -> R.drawable.morga_switch_calendar
        AppSection.CONTACTS -> R.drawable.morga_switch_contacts
        // TASKS is shown with the notes drawable.
        AppSection.TASKS -> R.drawable.morga_switch_notes
        else -> null
    }

@Composable
fun platformMobileActionPainter(action: MobileActionArtwork): Painter {
    // The when has no else branch, so each action must map to a drawable and the result is never
    // null.
    val resource = when (action) {
        MobileActionArtwork.OPEN_SWITCHER -> R.drawable.morga_switch_open
        MobileActionArtwork.COMPOSE_MAIL -> R.drawable.morga_compose_feather
        MobileActionArtwork.SETTINGS -> R.drawable.morga_settings_wheel
        MobileActionArtwork.FILTER -> R.drawable.morga_filter_cloth
    }
    return painterResource(id = resource)
}
