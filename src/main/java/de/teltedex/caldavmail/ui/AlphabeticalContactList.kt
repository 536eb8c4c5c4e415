/*
 * Builds an alphabetically sectioned contact list with a letter rail for jumping between sections,
 * and round avatars for its rows. contactListSections sorts and groups entries into lettered
 * sections, each recording the flat LazyColumn index of its header. AlphabeticalContactList
 * renders those sections, uses letterAt on the first visible index to highlight the current
 * letter, and scrolls to a header's stored index when a rail letter is picked. While the rail is
 * dragged, the shared dragging state drives both the rail highlight and a floating letter bubble.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Letter of the last section whose header or entries cover the given list index.
internal fun <T> List<ContactListSection<T>>.letterAt(index: Int): String? {
    // Each section spans its header index plus one index per entry, so with A at 0 holding 2
    // entries, A covers 0..2 and B starts at 3; the spans never overlap, and an index past the
    // last section yields null.
    val section = lastOrNull { index in it.listIndex..(it.listIndex + it.entries.size) }
    return section?.letter
}

internal fun <T> contactListSections(
    entries: List<T>,
    displayName: (T) -> String,
): List<ContactListSection<T>> {
    // Insertion order here does not matter, because the groups are re-sorted below.
    val groups = linkedMapOf<String, MutableList<T>>()
    // sortedBy is stable, so entries with equal sort keys keep their input order within a section.
    entries
        .map { it to alphabeticalSortKey(displayName(it)) }
        .sortedBy { it.second }
        .forEach { (entry, key) ->
            val first = key.firstOrNull()?.takeIf { it.isLetter() }?.toString()?.uppercase()
                ?: "#"
            // Any key that is empty or starts with a non-letter, such as a digit, lands in the "#"
            // group.
            groups.getOrPut(first) { mutableListOf() }.add(entry)
        }
    var listIndex = 0
    // Sorting on key == "#" first puts "#" after every letter, since false orders before true.
    return groups.entries.sortedWith(
        compareBy<MutableMap.MutableEntry<String, MutableList<T>>> { it.key == "#" }
            .thenBy { it.key },
    ).map { (letter, sectionEntries) ->
        ContactListSection(letter, listIndex, sectionEntries).also {
            // Each section advances the index by its entries plus one header item; for A with 2
            // entries and B with 1, the indices are 0 and 3.
            listIndex += sectionEntries.size + 1
        }
    }
}

@Composable
fun <T> AlphabeticalContactList(
    entries: List<T>,
    displayName: (T) -> String,
    entryKey: (T) -> String,
    modifier: Modifier,
    showEmpty: Boolean = true,
    listState: LazyListState = rememberLazyListState(),
    row: @Composable (T) -> Unit,
) {
    // Sections are rebuilt only when entries changes.
    val sections = remember(entries) { contactListSections(entries, displayName) }
    val lazyListState = listState
    val activeLetter by remember(sections, lazyListState) {
        // derivedStateOf recomputes the letter on every scroll but only triggers recomposition
        // when the letter itself changes.
        derivedStateOf { sections.letterAt(lazyListState.firstVisibleItemIndex) }
    }
    // Keyed on sections so a drag in progress is dropped once the list changes, keeping drag.index
    // within range.
    var dragging by remember(sections) { mutableStateOf<ContactAlphabetDrag?>(null) }
    BoxWithConstraints(modifier.fillMaxHeight()) {
        val density = LocalDensity.current
        val railWidth = 36.dp
        // Each letter gets 20dp, capped at the available height; for example, 5 sections ask for
        // 100dp.
        val railHeight = minOf(maxHeight, 20.dp * sections.size)
        // The bubble is at least 64dp, and grows if 36sp text plus 24dp of padding is larger at
        // the current font scale.
        val bubbleSize = maxOf(64.dp, with(density) { 36.sp.toDp() } + 24.dp)
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                state = lazyListState,
            ) {
                if (sections.isEmpty() && showEmpty) {
                    // This placeholder appears only when there are no sections, so it never shifts
                    // the stored header indices.
                    item { emptyListContent() }
                }
                sections.forEach { section ->
                    item(key = "section:${section.letter}") {
                        Text(
                            section.letter,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(MaterialTheme.colorScheme.surfaceContainer)
                                .padding(horizontal = 16.dp, vertical = 4.dp)
                                .semantics { heading() },
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    // The prefixes keep header and contact keys apart, but entryKey must still be
                    // unique per entry, because LazyColumn rejects duplicate keys.
                    items(section.entries, key = { "contact:${entryKey(it)}" }) { entry ->
                        row(entry)
                    }
                }
            }
            // A single section needs no rail, because there is nothing to jump between.
            if (sections.size > 1) {
                // The drag index wins over the scroll-derived letter, and a letter not found in
                // the sections gives null, so nothing is highlighted.
                ContactAlphabetRail(
                    letters = sections.map { it.letter },
                    activeIndex = dragging?.index ?: sections
                        .indexOfFirst { it.letter == activeLetter }
                        .takeIf { it >= 0 },
                    modifier = Modifier.width(railWidth).height(railHeight),
                    onSelect = { index ->
                        lazyListState.requestScrollToItem(sections[index].listIndex)
                    },
                    onDrag = { dragging = it },
                )
            }
        }
        // The bubble is drawn over the whole box, and its pixel offset is computed from the drag
        // position, the box constraints, the rail width, the bubble size and a 12dp value.
        dragging?.let { drag ->
            val offset = contactAlphabetBubbleOffset(
                drag.position,
                constraints.maxWidth.toFloat(),
                constraints.maxHeight.toFloat(),
                with(density) { railWidth.toPx() },
                with(density) { bubbleSize.toPx() },
                with(density) { 12.dp.toPx() },
            )
            ContactAlphabetBubble(
                letter = sections[drag.index].letter,
                modifier = Modifier.absoluteOffset { offset }.size(bubbleSize),
            )
        }
    }
}

@Composable
fun ContactListLeadingContent(
    name: String,
    photo: String? = null,
    selection: @Composable () -> Unit,
) {
    // The selection slot comes first, so it sits to the left of the avatar.
    Row(verticalAlignment = Alignment.CenterVertically) {
        selection()
        ContactAvatar(name, photo)
    }
}

@Composable
fun ContactAvatar(name: String, photo: String?) {
    val initials = remember(name) {
        // Filtering drops the empty piece that split leaves for leading whitespace.
        val parts = name.split(Regex("\\s+")).filter { it.isNotBlank() }
        // Uses the first letters of the first and last words, so "Ada King Lovelace" gives "AL"
        // and "Ada" gives "A"; a blank name falls back to "?".
        listOfNotNull(parts.firstOrNull(), parts.lastOrNull().takeIf { parts.size > 1 })
            .joinToString("") { it.first().uppercase() }
            .ifEmpty { "?" }
    }
    val image by produceState<ImageBitmap?>(initialValue = null, photo) {
        // Resetting to null first keeps the previous contact's photo from showing while a new one
        // loads, and shows initials when photo is null.
        value = null
        photo?.let { value = loadContactPhoto(it) }
    }
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.secondaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // The initials appear only when no bitmap is available, and they are hidden from
        // accessibility services, as is the decorative image.
        image?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } ?: Text(
            initials,
            Modifier.clearAndSetSemantics { },
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
