/*
 * Multiplies dp by scale and truncates toward zero: 10 at 1.5 gives 15.
 */
package app.call

class DpToPixels(private val scale: Float) : (Int) -> Int {
    override fun invoke(value: Int): Int {
        return (value * scale).toInt()
    }
}
