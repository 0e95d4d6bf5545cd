/*
 * Binary search over the first size slots of a sorted array: the index of value when found, else
 * the inverse of the point where it would be inserted.
 */
package app.search

object ArrayBinarySearch {
    fun binarySearch(array: IntArray, size: Int, value: Int): Int {
        var low = 0
        var high = size - 1
        while (low <= high) {
            val mid = (low + high) ushr 1
            val midValue = array[mid]
            if (midValue < value) {
                low = mid + 1
            } else if (midValue > value) {
                high = mid - 1
            } else {
                return mid
            }
        }
        return low.inv()
    }
}
