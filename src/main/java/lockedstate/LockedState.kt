package lockedstate

import java.util.LinkedList
import java.util.concurrent.locks.ReentrantReadWriteLock

/** A queue and a list that callers guard with [lock]. */
class LockedState {

    /**
     * Change this and list only while holding lock's write lock.
     */
    val queue = LinkedList<Any>()

    val lock = ReentrantReadWriteLock()

    val list = ArrayList<Any>()

}
