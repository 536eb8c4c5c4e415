/*
 * Adapts belongsToBook of a bound MorgaHostedDavContacts into a CollectionRecord predicate; a
 * receiver of the wrong type fails at invoke.
 */
package de.teltedex.caldavmail.domain

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MorgaHostedDavContactsPullPrivateBelongsRef(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, MorgaHostedDavContacts::class.java, "belongsToBook", "belongsToBook(Lde/teltedex/caldavmail/domain/CollectionRecord;)Z", 0),
    Function1<CollectionRecord, Any?> {
    override fun invoke(p1: CollectionRecord) = (receiver as MorgaHostedDavContacts).belongsToBook(p1)
}
