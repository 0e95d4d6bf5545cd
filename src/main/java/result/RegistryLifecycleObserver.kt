package result

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import bundle.BundleHelper
import contract.ResultContract

internal class RegistryLifecycleObserver(
    private val registry: ResultRegistry,
    private val key: String,
    private val callback: ResultCallback<Any?>,
    private val contract: ResultContract<Any?, Any?>
) : LifecycleEventObserver {
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        val keyToCallbacks = registry.keyToCallbacks
        val pendingResults = registry.pendingResults
        val parsedPendingResults = registry.parsedPendingResults

        if (Lifecycle.Event.ON_START == event) {
            keyToCallbacks[key] = CallbackAndContract(contract, callback)
            if (parsedPendingResults.containsKey(key)) {
                val parsedPendingResult = parsedPendingResults[key]
                parsedPendingResults.remove(key)
                callback.onActivityResult(parsedPendingResult)
            }
            val activityResult = BundleHelper.getParcelable(pendingResults, key) as ActivityResult?

            if (activityResult != null) {
                pendingResults.remove(key)
                callback.onActivityResult(
                    contract.parseResult(activityResult.resultCode, activityResult.data)
                )
            }

        } else if (Lifecycle.Event.ON_STOP == event) {
            keyToCallbacks.remove(key)
        } else if (Lifecycle.Event.ON_DESTROY == event) {
            registry.unregister(key)
        }
    }
}
