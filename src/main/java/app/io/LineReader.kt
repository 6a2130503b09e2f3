/*
 * Exposes a BufferedReader as a lazy sequence of lines by reading one line ahead in hasNext and
 * handing it out in next. Every iterator shares the one reader, so each line is consumed only once
 * overall.
 */
package app.io

import java.io.BufferedReader

class LineReader(private val reader: BufferedReader) : Sequence<String> {
    override fun iterator(): Iterator<String> {
        return object : Iterator<String> {
            private var pendingNext: String? = null
            private var done: Boolean = false

            /**
             * Once readLine returns null, done blocks further reads, so repeated hasNext calls
             * stay false.
             */
            override fun hasNext(): Boolean {
                if (pendingNext == null && !done) {
                    val line = reader.readLine()
                    pendingNext = line
                    if (line == null) {
                        done = true
                    }
                }
                return pendingNext != null
            }

            override fun next(): String {
                if (hasNext()) {
                    val value = pendingNext
                    pendingNext = null
                    return value!!
                } else {
                    throw NoSuchElementException()
                }
            }
        }
    }
}
