/*
 * Exercises coroutine helpers. It covers undispatched start with a block that returns, throws or
 * suspends, and conversion to Result. It also covers a producer channel that waits for close while
 * its collector aborts, a continuation that re-enters its owner, and a fold function that checks
 * contexts and searches characters. completion builds a bare Continuation that appends every
 * result it receives to the given list, which the tests read back in order.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class CoroutineFragmentsTest {
    private fun completion(results: MutableList<Result<Any?>>) = object : Continuation<Any?> {
        override val context = EmptyCoroutineContext
        override fun resumeWith(result: Result<Any?>) {
            results += result
        }
    }

    @Test
    fun startUndispatchedReturnsThrowsOrSuspends() {
        val job = ScopeJob(EmptyCoroutineContext, completion(mutableListOf()))
        // A block that returns a value makes startUndispatched return it directly.
        assertEquals("done", AppHelper.startUndispatched(job, job) { _, _ -> "done" })
        val failed = ScopeJob(EmptyCoroutineContext, completion(mutableListOf()))
        val error = IllegalStateException("boom")
        // A thrown exception comes back out as the same instance, and the job ends cancelled.
        assertSame(error, assertThrows(IllegalStateException::class.java) {
            AppHelper.startUndispatched(failed, failed) { _, _ -> throw error }
        })
        assertTrue(failed.isCancelled)
        val waiting = ScopeJob(EmptyCoroutineContext, completion(mutableListOf()))
        // COROUTINE_SUSPENDED is passed through, and the job stays active.
        assertSame(COROUTINE_SUSPENDED, AppHelper.startUndispatched(waiting, waiting) { _, _ -> COROUTINE_SUSPENDED })
        assertTrue(waiting.isActive)

        assertEquals(Result.success(1), AppHelper.toResult(1))
        // CompletedWithError converts to a failed Result carrying the same exception.
        assertSame(error, AppHelper.toResult(CompletedWithError(error, false)).exceptionOrNull())
    }

    @Test
    fun producerAwaitsCloseWhileConsumerAborts() = runBlocking {
        var closed = false
        // The unlimited channel lets all five sends finish with no receiver waiting. awaitClose
        // then suspends the producer until its channel ends.
        val producer = ProducerChannel(coroutineContext, Channel(Channel.UNLIMITED))
        producer.start(CoroutineStart.DEFAULT, producer) {
            for (i in 1..5) send(i)
            AppHelper.awaitClose(this) { closed = true }
        }
        val seen = mutableListOf<Any?>()
        val collector = object : FlowCollector {
            override suspend fun emit(value: Any?) {
                seen += value
                // Throwing CancellationSignal after the second value aborts the collection.
                if (value == 2) throw CancellationSignal(this)
            }
        }
        val signal = assertThrows(CancellationSignal::class.java) {
            // Aborting with true as the last argument ends the producer: join returns, and its
            // awaitClose block has set closed.
            runBlocking { AppHelper.emitAllFromChannel(collector, producer, true) }
        }
        // The signal carries the collector as its cause and has an empty stack trace.
        assertSame(collector, signal.cause)
        assertEquals(0, signal.stackTrace.size)
        producer.join()
        assertEquals(listOf<Any?>(1, 2), seen)
        assertTrue(closed)
        val closing = ProducerChannel(coroutineContext, Channel())
        // Closing before awaitClose still runs the block, which clears closed, and the job is not
        // cancelled.
        closing.start(CoroutineStart.DEFAULT, closing) { close(); AppHelper.awaitClose(this) { closed = false } }
        closing.join()
        assertFalse(closed || closing.isCancelled)
        // awaitClose on the finished producer, called from another coroutine, throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { AppHelper.awaitClose(producer) {} } }
        val error = RuntimeException("sink")
        // An exception from the sink comes out unchanged when the last argument is false.
        assertSame(error, assertThrows(RuntimeException::class.java) {
            runBlocking { AppHelper.emitAllFromChannel(ThrowingSink(error), producer, false) }
        })
    }

    @Test
    fun resumeContinuationReentersItsOwner() {
        val results = mutableListOf<Result<Any?>>()
        // Resuming stores "v" in result and sets label to Int.MIN_VALUE. results[0] is "got null",
        // so the body runs with a null argument rather than the resumed value.
        val resumed = ResumeContinuation(SuspendBody { argument -> "got $argument" }, PdfDownloadContinuation(completion(results)))
        resumed.resumeWith(Result.success("v"))
        assertEquals(listOf<Any?>("v", Int.MIN_VALUE), listOf(resumed.result, resumed.label))
        val failing = SuspendBody { throw IllegalArgumentException("fail") }
        ResumeContinuation(failing, PdfDownloadContinuation(completion(results))).resumeWith(Result.success("w"))
        assertEquals("got null", results[0].getOrNull())
        // A body that throws completes the outer continuation with that exception.
        assertTrue(results[1].exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun valueFunctionChecksContextsAndFindsChars() {
        val root = CoroutineJob(null)
        val other = AndroidExceptionHandler()
        // The guard holds root plus other. A context with the same two elements folds to 2, and so
        // does one that reaches root through ScopedJob wrappers. A different handler instance
        // gives a negative result.
        val guard = FlowCollectorGuard(root + other)
        assertEquals(2, (root + other).fold(0, ValueFunction(1, guard)))
        assertEquals(2, (ScopedJob(ScopedJob(root)) + other).fold(0, ValueFunction(1, guard)))
        assertTrue(((root + AndroidExceptionHandler()).fold(0, ValueFunction(1, guard)) as Int) < 0)
        // A CoroutineJob whose parent is root, rather than root itself, is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            (CoroutineJob(root) + other).fold(0, ValueFunction(1, guard))
        }

        // Kind 2 searches from index 3 for any listed char. It returns the index found and which
        // entry matched: in "abcabc" the first 'c' from 3 is at 5, which is entry 1. It returns
        // null when no char occurs.
        val hit = ValueFunction(2, charArrayOf('x', 'c')).invoke("abcabc", 3) as Pair
        assertEquals(listOf<Any?>(5, 1), listOf(hit.first, hit.second))
        assertNull(ValueFunction(2, charArrayOf('x')).invoke("abc", 0))
    }
}
