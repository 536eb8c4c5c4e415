/*
 * Reports a demand change of -1 when the Compose effect is disposed.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult

class DemandDisposable(
    private val reportDemand: (Int) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        reportDemand(-1)
    }
}
