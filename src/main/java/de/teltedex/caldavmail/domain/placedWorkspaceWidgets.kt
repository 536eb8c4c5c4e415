package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow

/** The sections with a widget on the home screen, as the last refresh found them. */
val placedWorkspaceWidgets = MutableStateFlow<Set<AppSection>>(emptySet())
