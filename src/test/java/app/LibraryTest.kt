/*
 * Tests small helpers by what they do when called, running under Robolectric so that
 * android.util.Base64 works. Each test builds its own inputs and checks return values, messages or
 * thrown exception types. Recorder is the only shared type: it is a Continuation that stores every
 * Result it is resumed with, so a test can compare what an invoker passed on, in the order it
 * arrived.
 */
package app

import android.util.Base64
import androidsdk.AndroidSdk
import app.crypto.ListSerializer
import app.io.FileFailureException
import app.io.FileOperationException
import app.io.LineReader
import app.lambda.RestrictedLambdaInvoker
import app.lambda.SuspendingLambdaInvoker
import app.pool.ObjectPool
import app.viewutil.ViewHost
import enumentries.EnumEntriesList
import jallevo.ThrowableSuppressor
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.NotSerializableException
import java.io.ObjectInputStream
import java.io.StringReader
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * The context is fixed when the Recorder is built, which lets a test choose the context an
     * invoker sees: an empty one where the invoker needs it, and a named one where the invoker
     * must not care.
     */
    private class Recorder(override val context: CoroutineContext) : Continuation<Any?> {
        val results = ArrayList<Result<Any?>>()
        /**
         * Results are only stored, never acted on, so the list shows each forwarded success or
         * failure exactly as it arrived.
         */
        override fun resumeWith(result: Result<Any?>) {
            results.add(result)
        }
    }

    @Test
    fun describeValueNamesTheValueAndRejectsNull() {
        // The text is the name, then " value: ", then the value, so a name of "limit" and a value
        // of 7 give "limit value: 7".
        assertEquals("limit value: 7", ViewHost.describeValue(7, "limit"))
        // A null value is rejected with NullPointerException instead of being described.
        assertThrows(NullPointerException::class.java) { ViewHost.describeValue(null, "limit") }
    }

    @Test
    fun continuationsHandOnTheirValueOrFailure() {
        val restricted = Recorder(EmptyCoroutineContext)
        // Two separate invokers wrap the same recorder, and each forwards one result, so the list
        // holds the success first and the failure second.
        RestrictedLambdaInvoker(restricted).resumeWith(Result.success(5))
        val failure = IllegalStateException("boom")
        RestrictedLambdaInvoker(restricted).resumeWith(Result.failure(failure))
        assertEquals(listOf(Result.success(5), Result.failure<Any?>(failure)), restricted.results)
        // A recorder whose context is not empty makes the RestrictedLambdaInvoker constructor
        // throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { RestrictedLambdaInvoker(Recorder(CoroutineName("other"))) }

        val named = CoroutineName("named")
        val recorder = Recorder(named)
        // The context is passed apart from the continuation, and the check at the end shows that
        // the invoker reports that context as its own.
        val invoker = SuspendingLambdaInvoker(recorder, named)
        invoker.resumeWith(Result.success(null))
        assertEquals(listOf(Result.success<Any?>(null)), recorder.results)
        assertEquals(named, invoker.context)
    }

    @Test
    fun listSerializerWritesBase64OfTheSerializedList() {
        // The list mixes a String, a boxed Int and a null, to show that each of them survives the
        // round trip.
        val encoded = ListSerializer().serialize(listOf("a", 1, null))
        // Decoding with Base64.DEFAULT and then Java deserialization must give back an equal list.
        val decoded = ObjectInputStream(ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT))).readObject()
        assertEquals(listOf("a", 1, null), decoded)
        // A plain Any is not Serializable, so Java serialization throws NotSerializableException,
        // and serialize lets it through.
        assertThrows(NotSerializableException::class.java) { ListSerializer().serialize(listOf(Any())) }
    }

    @Test
    fun lineReaderReadsItsLinesOnce() {
        // The input has no newline after "c", yet it still yields three lines.
        val reader = LineReader(BufferedReader(StringReader("a\nb\nc")))
        assertEquals("a", reader.iterator().next())
        // Every iterator() call reads from the same reader, so after "a" has been taken, toList
        // sees only the lines that are left.
        assertEquals(listOf("b", "c"), reader.toList())
        // Once the reader is used up, a fresh iterator is empty and next() throws, so the lines
        // can be read only once.
        assertFalse(reader.iterator().hasNext())
        assertThrows(NoSuchElementException::class.java) { reader.iterator().next() }
    }

    @Test
    fun objectPoolRefusesTwiceReleasedAndDropsOverflow() {
        // A capacity of zero is refused.
        assertThrows(IllegalArgumentException::class.java) { ObjectPool<String>(0) }
        val pool = ObjectPool<Any>(1)
        val first = Any()
        val overflow = Any()
        pool.release(first)
        // Releasing an instance that is already pooled throws, with the exact message checked
        // below.
        val error = assertThrows(IllegalStateException::class.java) { pool.release(first) }
        assertEquals("Already in the pool!", error.message)
        // With capacity 1 already taken by first, overflow is dropped without error, and because
        // it was never stored, releasing it again is not treated as a duplicate.
        pool.release(overflow)
        pool.release(overflow)
    }

    @Test
    fun fileExceptionsNameBothFilesAndTheReason() {
        // The message format is "source -> target: reason".
        assertEquals("a -> b: exists", FileOperationException(File("a"), File("b"), "exists").message)
        // With a null second file, only the first path and the reason appear.
        assertEquals("a: gone", FileFailureException(File("a"), null, "gone").message)
    }

    @Test
    fun suppressorsAttachTheSuppressedException() {
        // Both implementations get the same check, and fresh exceptions on each pass make the
        // suppressed array hold exactly the one added.
        for (suppressor in listOf(ThrowableSuppressor(), AndroidSdk())) {
            val cause = RuntimeException("cause")
            val extra = IllegalStateException("extra")
            suppressor.suppress(cause, extra)
            assertEquals(listOf(extra), cause.suppressed.toList())
        }
    }

    @Test
    fun enumEntriesFindConstantsAtTheirOrdinal() {
        // TimeUnit declares NANOSECONDS, MICROSECONDS, MILLISECONDS and then SECONDS, so SECONDS
        // has ordinal 3 and sits at index 3 of the full array.
        val entries = EnumEntriesList(TimeUnit.entries.toTypedArray())
        assertEquals(TimeUnit.SECONDS, entries[3])
        assertEquals(3, entries.indexOf(TimeUnit.SECONDS))
        assertEquals(3, entries.lastIndexOf(TimeUnit.SECONDS))
        // This list holds only NANOSECONDS, so it has no slot at ordinal 3; contains is false and
        // indexOf gives -1 instead of failing.
        val partial = EnumEntriesList(arrayOf(TimeUnit.NANOSECONDS))
        assertFalse(partial.contains(TimeUnit.SECONDS))
        assertEquals(-1, partial.indexOf(TimeUnit.SECONDS))
        // Index 1 in a list of size 1 is out of range, and the message reports both numbers.
        val error = assertThrows(IndexOutOfBoundsException::class.java) { partial[1] }
        assertEquals("index: 1, size: 1", error.message)
    }
}
