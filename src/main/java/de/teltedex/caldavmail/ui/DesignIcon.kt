/*
 * Thirteen design icon constants, each carrying nothing beyond its name and ordinal.
 */
package de.teltedex.caldavmail.ui

internal enum class DesignIcon {
    Mail,
    Calendar,
    Folder,
    Settings,
    New,
    Search,
    Back,
    Reply,
    Forward,
    Trash,
    More,
    Check,
    Chevron,
}
