/*
 * Holds the desktop mail list settings as Compose state and persists them through
 * PreferencesStore: table layout, table or compact view, delete direction and two pane widths. The
 * update methods change state at once and mark the value edited. Each save method runs under a
 * mutex, loads the stored value once, and writes only edited values that differ from the last
 * saved one or whose last write never finished. flush runs every save and repeats until the state
 * matches what was written. The pane widths are handled by DesktopPaneWidth.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DesktopMailListSettings(private val store: PreferencesStore) {
    /**
     * Null means the stored layout has not been loaded yet, so the next saveLayout reads it before
     * comparing.
     */
    private var savedLayout: DesktopMailTableLayout? = null
    private var savedView: Boolean? = null
    private var savedDeleteDirection: DesktopMailDeleteDirection? = null
    private val listWidth = DesktopPaneWidth(store, "windows-mail-list-width", 390f)
    private val folderWidthSetting = DesktopPaneWidth(store, "windows-mail-folder-width", 238f)
    /**
     * Set before a write and cleared after it, so if saveUiValue throws it stays true and the next
     * save writes again, even when the value now equals the saved one.
     */
    private var layoutWriteUnconfirmed = false
    private var viewWriteUnconfirmed = false
    private var deleteDirectionWriteUnconfirmed = false
    private val layoutWrites = Mutex()
    /**
     * Shared by saveView and saveDeleteDirection, so those two saves never run at the same time.
     */
    private val viewWrites = Mutex()
    // Edits made before the stored layout was loaded; replayed on top of it once it is.
    private val pendingLayoutEdits = mutableListOf<(DesktopMailTableLayout) -> DesktopMailTableLayout>()
    internal var tableView by mutableStateOf(true)
        private set
    internal var layoutEdited by mutableStateOf(false)
        private set
    internal var viewEdited by mutableStateOf(false)
        private set
    private var deleteDirectionEdited = false
    internal var deleteDirection by mutableStateOf(DesktopMailDeleteDirection.NEXT)
        private set
    internal fun updateDeleteDirection(direction: DesktopMailDeleteDirection) {
        deleteDirectionEdited = true
        deleteDirection = direction
    }

    internal val splitWidth: Float get() = listWidth.value
    internal val folderWidth: Float get() = folderWidthSetting.value

    internal suspend fun saveLayout(restore: Boolean = false) {
        layoutWrites.withLock {
            // Without edits, only a restore call continues, and it loads the stored value without
            // writing it.
            if (!layoutEdited && !restore) return
            val key = "desktop-mail-columns"
            if (savedLayout == null) {
                val loaded = DesktopMailTableLayout.decode(store.loadUiValue(key))
                savedLayout = loaded
                // Edits made while only the default layout existed are applied again to the loaded
                // one. For example, a column resize done before loading ends up on the stored
                // layout, so the user's change and the other stored columns are both kept.
                layout = pendingLayoutEdits.fold(loaded) { value, edit -> edit(value) }
                pendingLayoutEdits.clear()
            }
            val current = layout
            // An unedited restore stops here after loading, and an unchanged, confirmed value is
            // not written again.
            if (!layoutEdited || (!layoutWriteUnconfirmed && current == savedLayout)) return
            layoutWriteUnconfirmed = true
            store.saveUiValue(key, current.encode())
            savedLayout = current
            layoutWriteUnconfirmed = false
        }
    }

    internal suspend fun saveView(restore: Boolean = false) {
        viewWrites.withLock {
            if (!viewEdited && !restore) return
            val key = "desktop-mail-list-view"
            if (savedView == null) {
                // Any stored text other than "compact", including no stored value, gives table
                // view.
                val loaded = store.loadUiValue(key) != "compact"
                savedView = loaded
                // A view chosen before loading keeps priority over the stored one.
                if (!viewEdited) tableView = loaded
            }
            val current = tableView
            if (!viewEdited || (!viewWriteUnconfirmed && current == savedView)) return
            viewWriteUnconfirmed = true
            store.saveUiValue(key, if (current) "table" else "compact")
            savedView = current
            viewWriteUnconfirmed = false
        }
    }

    internal suspend fun saveDeleteDirection(restore: Boolean = false) {
        viewWrites.withLock {
            if (!deleteDirectionEdited && !restore) return
            val key = "windows-mail-delete-direction"
            if (savedDeleteDirection == null) {
                val loaded =
                    if (store.loadUiValue(key) == "previous") {
                        DesktopMailDeleteDirection.PREVIOUS
                    } else {
                        DesktopMailDeleteDirection.NEXT
                    }
                savedDeleteDirection = loaded
                if (!deleteDirectionEdited) deleteDirection = loaded
            }
            val current = deleteDirection
            if (!deleteDirectionEdited ||
                (!deleteDirectionWriteUnconfirmed && current == savedDeleteDirection)
            ) return
            deleteDirectionWriteUnconfirmed = true
            store.saveUiValue(key, if (current == DesktopMailDeleteDirection.PREVIOUS) "previous" else "next")
            savedDeleteDirection = current
            deleteDirectionWriteUnconfirmed = false
        }
    }

    internal suspend fun saveSplitWidth(restore: Boolean = false) {
        listWidth.save(restore)
    }

    internal suspend fun saveFolderWidth(restore: Boolean = false) {
        folderWidthSetting.save(restore)
    }

    // Writes everything, retrying until all values are confirmed; false if any write failed.
    suspend fun flush(): Boolean {
        while (true) {
            // The infix and does not short-circuit, so every save runs even after an earlier one
            // failed.
            val saved = flushSave { saveLayout() } and
                flushSave { saveView() } and
                flushSave { saveSplitWidth() } and
                flushSave { saveFolderWidth() } and
                flushSave { saveDeleteDirection() }
            // If every save succeeded but a value changed while a write was suspended, this check
            // fails and the loop makes another pass. For example, an updateLayout during
            // saveUiValue leaves layout unequal to savedLayout.
            if (
                saved &&
                !layoutWriteUnconfirmed && !viewWriteUnconfirmed &&
                !listWidth.pending && !folderWidthSetting.pending &&
                (!layoutEdited || layout == savedLayout) &&
                (!viewEdited || tableView == savedView) &&
                !deleteDirectionWriteUnconfirmed &&
                (!deleteDirectionEdited || deleteDirection == savedDeleteDirection)
            ) return true
            // A failed write ends the loop with false rather than retrying.
            if (!saved) return false
        }
    }

    private suspend fun flushSave(save: suspend () -> Unit): Boolean = try {
        save()
        true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        false
    }

    internal fun updateLayout(edit: (DesktopMailTableLayout) -> DesktopMailTableLayout) {
        val value = edit(layout)
        // Edits that leave the layout unchanged do not mark it edited.
        if (value == layout) return
        // Edits are queued only until the stored layout is loaded, because saveLayout replays the
        // queue once and then clears it.
        if (savedLayout == null) pendingLayoutEdits += edit
        layoutEdited = true
        layout = value
    }
    internal var layout by mutableStateOf(DesktopMailTableLayout())
        private set
    internal fun updateView(showTable: Boolean) {
        // Choosing the view already shown does not mark it edited, so nothing gets written.
        if (showTable == tableView) return
        viewEdited = true
        tableView = showTable
    }
    internal fun updateSplitWidth(width: Float) {
        listWidth.update(width)
    }
    internal fun updateFolderWidth(width: Float) {
        folderWidthSetting.update(width)
    }
}
