/*
 * Hands results to the callbacks registered under keys. A callback receives results only while its
 * lifecycle is started; results that arrive before then wait, as an ActivityResult in
 * pendingResults or already parsed in parsedPendingResults, until RegistryLifecycleObserver sees
 * ON_START.
 */
package result

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import contract.ResultContract

class ResultRegistry {
    internal val keyToCallbacks = HashMap<String, CallbackAndContract>()
    internal val pendingResults = Bundle()
    internal val parsedPendingResults = HashMap<String, Any?>()
    private val keyToLifecycleContainers = HashMap<String, LifecycleContainer>()

    @Suppress("UNCHECKED_CAST")
    fun <I, O> register(
        key: String,
        lifecycleOwner: LifecycleOwner,
        contract: ResultContract<I, O>,
        callback: ResultCallback<O>
    ) {
        val lifecycle = lifecycleOwner.lifecycle
        val container = keyToLifecycleContainers.getOrPut(key) { LifecycleContainer(lifecycle) }
        val observer = RegistryLifecycleObserver(
            this,
            key,
            callback as ResultCallback<Any?>,
            contract as ResultContract<Any?, Any?>
        )
        lifecycle.addObserver(observer)
        container.observers.add(observer)
    }

    fun dispatchResult(key: String, resultCode: Int, data: Intent?) {
        val callbackAndContract = keyToCallbacks[key]
        if (callbackAndContract != null) {
            callbackAndContract.callback.onActivityResult(
                callbackAndContract.contract.parseResult(resultCode, data)
            )
        } else {
            pendingResults.putParcelable(key, ActivityResult(resultCode, data))
        }
    }

    fun <O> dispatchResult(key: String, result: O) {
        val callbackAndContract = keyToCallbacks[key]
        if (callbackAndContract != null) {
            callbackAndContract.callback.onActivityResult(result)
        } else {
            parsedPendingResults[key] = result
        }
    }

    fun unregister(key: String) {
        keyToCallbacks.remove(key)
        parsedPendingResults.remove(key)
        pendingResults.remove(key)
        keyToLifecycleContainers.remove(key)?.let { container ->
            container.observers.forEach { container.lifecycle.removeObserver(it) }
        }
    }
}
