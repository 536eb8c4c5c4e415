/*
 * Shows CalendarColorPickerDialog with the colours "#1565C0" and "#12345A", clicks the "#12345A"
 * swatch and the German save label, and checks that the last callback received "#12345A".
 */
package de.teltedex.caldavmail.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import de.teltedex.caldavmail.domain.MorgaLanguage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The colour picker offers the calendar's default colour first, so picking it undoes a choice. */
@RunWith(RobolectricTestRunner::class)
class CalendarColorPickerDialogTest {
    @Test
    fun defaultColourOutsideThePaletteIsOfferedAndPicked() {
        // Stays null unless the dialog calls its last lambda.
        var picked: String? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CalendarColorPickerDialog("Team", "#1565C0", "#12345A", {}) { picked = it } }
        AppScreen.click("#12345A")
        // The save label comes from the German catalogue, so the click only finds a node while the
        // dialog shows German text.
        AppScreen.click(MorgaI18n(MorgaLanguage.GERMAN).text("common.save"))
        assertEquals("#12345A", picked)
    }
}
