/*
 * Checks that every AppSection survives a round trip through workspaceOpenAction and
 * workspaceFromWidgetAction, and that null or the launcher's MAIN action give no section.
 */
package de.teltedex.caldavmail.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AppSectionTest {
    @Test
    fun everySectionComesBackFromItsOpenAction() {
        AppSection.entries.forEach { section ->
            assertEquals(section, workspaceFromWidgetAction(workspaceOpenAction(section)))
        }
    }

    @Test
    fun otherActionsOpenNothing() {
        assertNull(workspaceFromWidgetAction(null))
        assertNull(workspaceFromWidgetAction("android.intent.action.MAIN"))
    }
}
