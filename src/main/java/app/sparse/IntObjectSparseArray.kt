/*
 * Maps int keys to objects through two parallel arrays kept sorted by key and searched by binary
 * search over the first size slots. put appends without searching when a key is above the last
 * one, and otherwise defers to putValue, which overwrites, reuses a tombstoned slot or shifts the
 * tail to insert. keys and values always have the same length and grow together.
 */
package app.sparse

import app.search.ArrayBinarySearch

class IntObjectSparseArray : Cloneable {

    /**
     * Number of occupied slots, tombstoned ones included; slots from size onward are spare
     * capacity.
     */
    @JvmField
    var size = 0
    @JvmField
    var keys: IntArray
    @JvmField
    var values: Array<Any?>

    init {
        // Initial capacity: the first (2^n - 12) byte size of at least 40, counted in 4-byte slots
        var initialSize = 4
        var minSize = 0

        // The candidates are (1 shl n) - 12 for n = 4, 5, 6, giving 4, 20 and 52. The loop stops
        // at 52, so each array gets 13 slots.
        while (true) {
            minSize = 40
            if (initialSize >= 32) {
                break
            }
            minSize = (1 shl initialSize) - 12
            if (40 <= minSize) {
                break
            }
            initialSize++
        }
        keys = IntArray(minSize / 4)
        values = arrayOfNulls(minSize / 4)
    }

    fun put(key: Int, value: Any?) {
        // A key not above the last stored key goes through the search, which keeps order and
        // overwrites an equal key.
        if (size != 0 && key <= keys[size - 1]) {
            putValue(key, value)
            return
        }
        if (size >= keys.size) {
            // Example: with 13 slots full, 56 is needed. 52 is too small and 116 is taken, so the
            // arrays grow to 29 slots.
            var minSize = (size + 1) * 4
            for (i in 4..31) {
                val curSize = (1 shl i) - 12
                if (minSize <= curSize) {
                    minSize = curSize
                    break
                }
            }
            keys = keys.copyOf(minSize / 4)
            values = values.copyOf(minSize / 4)
        }
        keys[size] = key
        values[size] = value
        size++
    }

    fun get(key: Int): Any? {
        val index = ArrayBinarySearch.binarySearch(keys, size, key)
        // Both a missing key and a tombstoned slot give null, the same as a stored null.
        if (index >= 0 && values[index] !== Tombstone.REMOVED) {
            return values[index]
        }
        return null
    }

    fun putValue(key: Int, value: Any?) {
        var index = ArrayBinarySearch.binarySearch(keys, size, key)
        if (index >= 0) {
            values[index] = value
            return
        }
        // inv() turns the negative result into the insertion point. A tombstone there lies between
        // the right neighbours, so it can take the key without a shift.
        index = index.inv()
        if (index < size && values[index] === Tombstone.REMOVED) {
            keys[index] = key
            values[index] = value
            return
        }

        if (size >= keys.size) {
            var minSize = (size + 1) * 4
            for (i in 4..31) {
                val curSize = (1 shl i) - 12
                if (minSize <= curSize) {
                    minSize = curSize
                    break
                }
            }
            keys = keys.copyOf(minSize / 4)
            values = values.copyOf(minSize / 4)
        }

        // Moves the range [index, size) one slot to the right; this is skipped when the
        // insertion point is the end.
        if (size - index != 0) {
            keys.copyInto(keys, index + 1, index, size)
            values.copyInto(values, index + 1, index, size)
        }
        keys[index] = key
        values[index] = value
        size++
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // super.clone copies fields shallowly, so both arrays are cloned and the copy's writes
        // stay separate; the stored values are shared.
        val clone = super.clone() as IntObjectSparseArray
        clone.keys = keys.clone()
        clone.values = values.clone()
        return clone
    }

    override fun toString(): String {
        if (size <= 0) {
            return "{}"
        }
        val sb = StringBuilder(28 * size)
        sb.append('{')
        for (i in 0 until size) {
            if (i > 0) {
                sb.append(", ")
            }
            sb.append(keys[i])
            sb.append('=')
            // Prints a self-reference as "(this Map)" instead of recursing without end.
            if (values[i] !== this) {
                sb.append(values[i])
            } else {
                sb.append("(this Map)")
            }
        }
        sb.append('}')
        return sb.toString()
    }
}
