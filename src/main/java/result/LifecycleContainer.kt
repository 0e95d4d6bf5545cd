package result

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Holds a lifecycle together with a list of observers.
 */
internal class LifecycleContainer
internal constructor(
    val lifecycle: Lifecycle
) {
    val observers = ArrayList<LifecycleEventObserver>()
}
