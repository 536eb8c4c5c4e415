/*
 * Turns a set of captured reader states into a suspend callback that takes partial message
 * content. Each call passes the partial content, those states and imagesAllowed to
 * publishImageProgress, together with a block that marks automatic image progress and picks the
 * next image action. The Ref and MutableState fields are shared with whoever builds the callback,
 * so the block's writes are seen outside this class.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.LoadedMessageContent

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.time.TimeMark

private class ImageProgressCallback(
    private val imagesAllowed: Boolean,
    private val autoImageProgress: Ref.BooleanRef,
    private val imageAction: MutableState<ReaderImageAction>,
    private val readerUiContext: CoroutineContext,
    private val readerIdentity: Any?,
    private val imageProgressClock: Array<TimeMark?>,
    private val currentReaderIdentity: State<Any?>,
    private val content: MutableState<LoadedMessageContent?>,
    private val loadExternalImages: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val imageUpdateFinished: MutableState<Boolean>,
    private val imageUpdateVersion: MutableState<Int>
) : suspend (LoadedMessageContent) -> Unit {
    override suspend fun invoke(partial: LoadedMessageContent) {
        publishImageProgress(
            readerUiContext,
            readerIdentity,
            imageProgressClock,
            currentReaderIdentity,
            content,
            loadExternalImages,
            loading,
            imageUpdateFinished,
            imageUpdateVersion,
            partial,
            imagesAllowed
        ) {
            // The Ref is shared by reference, so the code that built this callback sees the flag
            // become true once the block runs.
            autoImageProgress.element = true
            // For example, if imagesAllowed is false the action becomes LOAD_PROVIDER, not
            // LOAD_IMAGES.
            imageAction.value = if (imagesAllowed) ReaderImageAction.LOAD_IMAGES else ReaderImageAction.LOAD_PROVIDER
        }
    }
}
