package result

fun interface ResultCallback<O> {
    fun onActivityResult(result: O)
}
