/*
 * Tracks an active mail drag and works out which registered mailbox lies under the pointer. Drop
 * targets, the viewport and pointer updates each call resolve, which recomputes hovered after
 * every change. A hover is found only while a payload set by start exists. finish turns a drop
 * over a target into a MailContextRequest and then resets all drag state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import de.teltedex.caldavmail.domain.Mailbox

/**
 * A secondary-button drag carries only the pressed message. For example, with ids {a,b} and id c,
 * the result is {c} when secondary and stays {a,b} otherwise.
 */
fun MailDragPayload.forMouseButton(id: String, secondary: Boolean): MailDragPayload {
    return copy(
        messageIds = if (secondary) setOf(id) else messageIds,
        secondary = secondary,
    )
}

class MailDragState {
    var payload by mutableStateOf<MailDragPayload?>(null)
        private set
    var position by mutableStateOf(Offset.Zero)
        private set
    var hovered by mutableStateOf<Mailbox?>(null)
        private set
    private var viewport: Rect? = null
    /**
     * Keyed by mailbox id, so registering a mailbox again replaces its bounds but keeps its
     * original place in the map's iteration order.
     */
    private val targets = mutableMapOf<String, Pair<Mailbox, Rect>>()

    fun target(mailbox: Mailbox, bounds: Rect) {
        // The local outbox and non-selectable mailboxes never accept drops.
        if (mailbox.id == "morga-local-outbox" || !mailbox.selectable) return
        targets[mailbox.id] = mailbox to bounds
        resolve()
    }

    fun removeTarget(id: String) {
        targets.remove(id)
        resolve()
    }

    fun viewport(bounds: Rect) {
        viewport = bounds
        resolve()
    }

    fun start(value: MailDragPayload, point: Offset) {
        require(value.accountKey.isNotBlank() && value.sourceMailboxId.isNotBlank() && value.messageIds.isNotEmpty())
        require(value.sourceMailboxId != "morga-local-outbox")
        payload = value.copy(messageIds = value.messageIds.toSet())
        update(point)
    }

    fun update(point: Offset) {
        position = point
        resolve()
    }

    private fun resolve() {
        val dragged = payload ?: run {
            hovered = null
            return
        }
        // A null viewport counts as containing the pointer; only a known viewport that excludes
        // the pointer clears the hover.
        if (viewport?.contains(position) == false) {
            hovered = null
            return
        }
        // The source mailbox is skipped. Where bounds overlap, the first match in insertion order
        // wins.
        hovered = targets.values.firstOrNull { (mailbox, bounds) ->
            mailbox.id != dragged.sourceMailboxId && bounds.contains(position)
        }?.first
    }

    fun finish(): MailContextRequest? {
        val dragged = payload
        val target = hovered
        val request = if (dragged != null && target != null) {
            MailContextRequest(payload = dragged, position = position, target = target)
        } else {
            null
        }
        // cancel runs after the request is captured, so every finish call leaves the state empty,
        // whether or not a drop happened.
        cancel()
        return request
    }

    fun cancel() {
        payload = null
        hovered = null
    }
}
