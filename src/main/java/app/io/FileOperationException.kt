/*
 * Builds an IOException message from the file, an optional second file after an arrow, then the
 * reason. For example, a.txt -> b.txt: exists, or a.txt: missing.
 */
package app.io

import java.io.File
import java.io.IOException

open class FileOperationException(file: File, other: File?, reason: String) : IOException(buildMessage(file, other, reason)) {
    private companion object {
        fun buildMessage(file: File, other: File?, reason: String): String {
            val sb = StringBuilder().append(file.toString())
            if (other != null) {
                sb.append(" -> ").append(other.toString())
            }
            sb.append(": ").append(reason)
            return sb.toString()
        }
    }
}
