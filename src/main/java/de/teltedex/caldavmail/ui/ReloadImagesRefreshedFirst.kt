/*
 * Publishes a partial message content as image-loading progress with external image loading turned
 * on. Every reader state holder is forwarded unchanged to publishImageProgress.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.LoadedMessageContent

import kotlin.coroutines.CoroutineContext
import kotlin.time.TimeMark

/**
 * Returns whatever publishImageProgress returns. The reader identity, the state holder for the
 * current identity and the shared clock array are passed on as-is, so only the callee decides how
 * they are used.
 */
private suspend fun reloadImagesRefreshedFirst(
    partial: LoadedMessageContent,
    readerUiContext: CoroutineContext,
    readerIdentity: Any?,
    imageProgressClock: Array<TimeMark?>,
    currentReaderIdentity: State<Any?>,
    content: MutableState<LoadedMessageContent?>,
    loadExternalImages: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    imageUpdateFinished: MutableState<Boolean>,
    imageUpdateVersion: MutableState<Int>,
) = publishImageProgress(
    readerUiContext = readerUiContext,
    readerIdentity = readerIdentity,
    imageProgressClock = imageProgressClock,
    currentReaderIdentity = currentReaderIdentity,
    content = content,
    loadExternalImages = loadExternalImages,
    loading = loading,
    imageUpdateFinished = imageUpdateFinished,
    imageUpdateVersion = imageUpdateVersion,
    partial = partial,
    loadExternal = true,
)
