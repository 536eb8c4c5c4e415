/*
 * Renders pending undo offers and feedback from a MailUndoState as a vertical stack of snackbars.
 * LocalMailUndo lets composables reach a shared state. MailUndoHost reads offers and feedback on
 * each composition and shows one snackbar per offer. Each offer's Undo button hands that offer
 * back to state.undo, and at most one feedback snackbar follows the offers.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.time.Duration.Companion.seconds

/**
 * A three-second length, internal so only this module can read it.
 */
internal val MailUndoDuration = 3.seconds

/**
 * Provides the shared [MailUndoState] to composables. Yields null when no
 * state has been provided.
 */
val LocalMailUndo: ProvidableCompositionLocal<MailUndoState?> =
    compositionLocalOf<MailUndoState?> { null }

/**
 * Stacks every active [MailUndoState] offer (each with its own Undo action)
 * and any feedback message. Shows nothing when there is no state, no offer
 * and no feedback.
 */
@Composable
fun MailUndoHost(
    state: MailUndoState?,
    modifier: Modifier = Modifier,
) {
    // A null state, such as LocalMailUndo's default, draws nothing and skips the column entirely.
    if (state == null) return
    val offers = state.offers
    val feedback = state.feedback
    // The Column is emitted only when there is something to show, so the caller's modifier never
    // lays out an empty box.
    if (offers.isNotEmpty() || feedback != null) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Offers render in list order, top to bottom, and each Undo button captures its own
            // offer so pending actions are undone independently.
            offers.forEach { offer ->
                Snackbar(
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    action = {
                        TextButton(
                            onClick = { state.undo(offer) },
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = MaterialTheme.colorScheme.inversePrimary,
                            ),
                        ) {
                            Text("Undo")
                        }
                    },
                ) {
                    Text(offer.label)
                }
            }
            // Feedback comes after every offer, so it always sits at the bottom of the stack and
            // carries no action.
            feedback?.let {
                Snackbar(
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                ) {
                    Text(it)
                }
            }
        }
    }
}
