package result

import contract.ResultContract

/**
 * A started key's callback together with the contract that parses its results.
 */
internal class CallbackAndContract(
    val contract: ResultContract<Any?, Any?>,
    val callback: ResultCallback<Any?>
)
