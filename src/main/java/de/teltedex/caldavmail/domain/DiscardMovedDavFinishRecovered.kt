/*
 * Wraps a MorgaHostedDavCalendars object as a suspend function value that, given a pending
 * operation and its receipt, runs that object's finishRecovered.
 */
package de.teltedex.caldavmail.domain

import kotlin.jvm.internal.FunctionReferenceImpl

private class DiscardMovedDavFinishRecovered(
    owner: Any?,
) : FunctionReferenceImpl(
    3,
    owner,
    MorgaHostedDavCalendars::class.java,
    "finishRecovered",
    "finishRecovered\$MOrga_shared(Lde/teltedex/caldavmail/domain/MorgaDavPendingOperation;Lde/teltedex/caldavmail/domain/MorgaDavOperationReceipt;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit {
    /**
     * The bound owner is cast back to MorgaHostedDavCalendars on every call, so a null owner or
     * one of another type makes the call throw.
     */
    override suspend operator fun invoke(p1: MorgaDavPendingOperation, p2: MorgaDavOperationReceipt) {
        (receiver as MorgaHostedDavCalendars).finishRecovered(p1, p2)
    }
}
