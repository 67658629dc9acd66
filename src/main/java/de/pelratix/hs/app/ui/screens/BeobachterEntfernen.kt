package de.pelratix.hs.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Returned from a DisposableEffect so the lifecycle observer is removed when the effect leaves
 * composition, preventing leaked callbacks.
 */
private class BeobachterEntfernen(
    private val lebenszyklus: LifecycleOwner,
    private val beobachter: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lebenszyklus.lifecycle.removeObserver(beobachter)
    }
}
