/*
 * Serves as a Compose disposable-effect result that, when disposed, detaches the given observer
 * from the given lifecycle.
 */
package com.dratelix.autoswipe.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** 把观察者从 lifecycle 摘除的 [DisposableEffectResult] 实现。 */
class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or restarts.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
