/*
 * Presents finishRecovered on a bound MorgaHostedDavContacts as an ordinary function value over a
 * pending operation, an operation receipt and a continuation. Calling it starts that suspend step
 * directly in the caller's coroutine.
 */
package de.teltedex.caldavmail.domain

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MorgaHostedDavContactsResolveFinishRef(
    receiver: Any?,
) : FunctionReferenceImpl(3, receiver, MorgaHostedDavContacts::class.java, "finishRecovered", "finishRecovered\$MOrga_shared(Lde/teltedex/caldavmail/domain/MorgaDavPendingOperation;Lde/teltedex/caldavmail/domain/MorgaDavOperationReceipt;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
    Function3<MorgaDavPendingOperation, MorgaDavOperationReceipt, Continuation<Unit>, Any?> {
    override fun invoke(
        p1: MorgaDavPendingOperation,
        p2: MorgaDavOperationReceipt,
        p3: Continuation<Unit>,
    ): Any? {
        // The receiver is not type-checked at construction, so this cast is the first check of its
        // type.
        val contacts = receiver as MorgaHostedDavContacts
        // Runs the suspend call on the given continuation; yields COROUTINE_SUSPENDED if it suspends.
        val result = suspend { contacts.finishRecovered(p1, p2); Unit }.startCoroutineUninterceptedOrReturn(p3)
        // A suspended call returns COROUTINE_SUSPENDED unchanged; a completed one always maps to
        // Unit, discarding nothing since the block yields Unit.
        return if (result === COROUTINE_SUSPENDED) result else Unit
    }
}
