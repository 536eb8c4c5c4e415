/*
 * Pairs a resource's local, remote and missing kept frames with a deferred action that confirm
 * runs to produce a binding.
 */
package de.teltedex.caldavmail.domain

public class DavDeviceCalendarKeepChoice internal constructor(
    public val resourceId: String,
    public val local: List<DavDeviceCalendarKeptFrame>,
    public val remote: List<DavDeviceCalendarKeptFrame>,
    public val missingLocal: List<DavDeviceCalendarKeptFrame> = emptyList(),
    public val missingRemote: List<DavDeviceCalendarKeptFrame> = emptyList(),
    private val accept: suspend () -> DavDeviceBinding,
) {
    /**
     * Each call runs the stored suspend action again, because the binding is not cached.
     */
    public suspend fun confirm(): DavDeviceBinding = accept()

    override fun toString(): String = "DavDeviceCalendarKeepChoice"
}
