package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import de.teltedex.caldavmail.domain.PreferencesStore

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns one persisted, user-resized pane width. It exposes the in-memory value to Compose and
 * persists it through [PreferencesStore], falling back to [defaultWidth] when nothing valid is stored.
 */
internal class DesktopPaneWidth(
    private val store: PreferencesStore,
    private val key: String,
    private val defaultWidth: Float,
) {
    var value by mutableStateOf(defaultWidth)
        private set
    private var edited = false
    private var unconfirmed = false
    private var saved: Float? = null
    private val writes = Mutex()

    /**
     * Stays true while a write has started but not completed, or while an edit differs from the
     * last saved width.
     */
    val pending: Boolean
        get() = unconfirmed || edited && value != saved

    fun update(width: Float) {
        // Ignores NaN, infinite, non-positive and unchanged widths, so only a real change marks
        // the width as edited.
        if (!width.isFinite() || width <= 0f || width == value) {
            return
        }
        edited = true
        value = width
    }

    /**
     * Loads and writes happen under [writes], so saves run one after another: the stored value is
     * loaded on the first save and each write completes before the next save starts.
     * [restore] loads the stored width even when nothing has been edited.
     */
    suspend fun save(restore: Boolean = false) {
        writes.withLock {
            if (!edited && !restore) {
                return
            }
            if (saved == null) {
                saved = store.loadUiValue(key)?.toFloatOrNull()
                    ?.takeIf { it.isFinite() && it > 0f } ?: defaultWidth
                // An edit made before the first load wins; the stored width only replaces an
                // unedited value.
                if (!edited) {
                    value = requireNotNull(saved)
                }
            }
            val unsaved = value
            if (edited && (unconfirmed || unsaved != saved)) {
                // If saveUiValue throws, this stays true, so pending remains true and the next
                // save writes again.
                unconfirmed = true
                store.saveUiValue(key, unsaved.toString())
                saved = unsaved
                unconfirmed = false
            }
        }
    }
}
