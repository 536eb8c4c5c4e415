package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.LoadedMessageContent
import kotlin.coroutines.CoroutineContext
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.withContext

/**
 * Shows partial content while remote images arrive one by one. It runs on the reader's UI context
 * and is dropped once the reader shows another message; [onPublished] runs first, so whatever it
 * sets is in place when the new content is drawn. Each publication bumps the version so the
 * reader re-renders, and marks the clock the reader uses to pace those renders.
 */
internal suspend fun publishImageProgress(
    readerUiContext: CoroutineContext,
    readerIdentity: Any?,
    imageProgressClock: Array<TimeMark?>,
    currentReaderIdentity: State<Any?>,
    content: MutableState<LoadedMessageContent?>,
    loadExternalImages: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    imageUpdateFinished: MutableState<Boolean>,
    imageUpdateVersion: MutableState<Int>,
    partial: LoadedMessageContent,
    loadExternal: Boolean,
    onPublished: () -> Unit = {},
) = withContext(readerUiContext) {
    if (currentReaderIdentity.value !== readerIdentity) return@withContext
    onPublished()
    imageProgressClock[0] = TimeSource.Monotonic.markNow()
    content.value = partial
    loadExternalImages.value = loadExternal
    loading.value = false
    imageUpdateFinished.value = false
    imageUpdateVersion.value += 1
}
