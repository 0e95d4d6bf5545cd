/*
 * Same scaling, value times scale and truncated: 3 at 2.75 gives 8.
 */
package app.call

class DpToPixelsAlt(private val scale: Float) : (Int) -> Int {
    override fun invoke(value: Int): Int {
        return (value * scale).toInt()
    }
}
