/*
 * Binds finishRecovered of a given MorgaHostedDavCalendars owner into a suspend two-argument
 * function value, passing the pending operation and receipt through unchanged.
 */
package de.teltedex.caldavmail.domain

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity 3 matches the descriptor's three parameters, the coroutine Continuation included,
 * although callers pass only two arguments.
 */
private class InitializeFinishRecovered(
    owner: Any?,
) : FunctionReferenceImpl(
    3,
    owner,
    MorgaHostedDavCalendars::class.java,
    "finishRecovered",
    "finishRecovered\$MOrga_shared(Lde/teltedex/caldavmail/domain/MorgaDavPendingOperation;Lde/teltedex/caldavmail/domain/MorgaDavOperationReceipt;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit {
    override suspend operator fun invoke(p1: MorgaDavPendingOperation, p2: MorgaDavOperationReceipt) {
        (receiver as MorgaHostedDavCalendars).finishRecovered(p1, p2)
    }
}
