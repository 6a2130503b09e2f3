/*
 * Signals a failed file operation using the parent's file-pair message format.
 */
package app.io

import java.io.File

class FileFailureException(file: File, other: File?, reason: String) : FileOperationException(file, other, reason)
