/*
 * Declares a suspendable invocable whose invoke has an empty body.
 */
package de.teltedex.caldavmail.domain

internal class CheckSourceLambda() {
    suspend operator fun invoke() {}
}
