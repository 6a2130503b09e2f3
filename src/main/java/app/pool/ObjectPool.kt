/*
 * Holds up to maxSize released instances in a fixed array, filled from index zero, with size
 * counting the used slots. release throws for an instance already held, compared by identity, and
 * quietly drops extras once the array is full.
 */
package app.pool

class ObjectPool<T : Any>(maxSize: Int) {

    private var size: Int = 0

    private val pool: Array<Any?>

    init {
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        pool = arrayOfNulls(maxSize)
    }

    fun release(instance: T) {
        // The duplicate scan compares by reference and covers only the first size slots, so n held
        // instances cost n comparisons per release.
        for (i in 0 until size) {
            if (pool[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        // Instances beyond the pool's capacity are dropped
        if (size < pool.size) {
            pool[size] = instance
            size++
        }
    }
}
