/*
 * Checks that futures from a ForwardingScheduledExecutorService over a two-thread pool complete
 * with a value or a wrapped failure, can be cancelled while pending or while repeating, and run
 * their listeners. listenTo turns a listener call into a latch count, so a count of 0 right after
 * an event shows the listener already ran.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Futures of ForwardingScheduledExecutorService, completed through FutureState. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledFuturesTest {
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2);
    private final ScheduledExecutorService service = new ForwardingScheduledExecutorService(pool);

    @After
    public void stop() {
        service.shutdownNow();
    }

    /**
     * The cast fails with ClassCastException if the service hands back some other future;
     * Runnable::run makes the listener run on whichever thread completes or cancels the future.
     */
    private static CountDownLatch listenTo(ScheduledFuture future) {
        CountDownLatch ran = new CountDownLatch(1);
        ((Listener) future).addListener(ran::countDown, Runnable::run);
        return ran;
    }

    @Test
    public void scheduleCompletesWithResultOrFailureAndRunsListeners() throws Exception {
        ScheduledFuture future = service.schedule(() -> "done", 30, TimeUnit.MILLISECONDS);
        CountDownLatch listener = listenTo(future);
        // The timeout keeps a future that never completes from hanging the test.
        assertEquals("done", future.get(5, TimeUnit.SECONDS));
        assertTrue(future.isDone());
        assertFalse(future.isCancelled());
        assertTrue(listener.await(5, TimeUnit.SECONDS));
        // a listener added after completion runs at once
        assertEquals(0, listenTo(future).getCount());

        // The lambda throws a checked exception, so it is a Callable; get wraps the IOException in
        // an ExecutionException whose cause keeps the message.
        ScheduledFuture failing = service.schedule(() -> { throw new IOException("boom"); }, 0, TimeUnit.MILLISECONDS);
        try {
            failing.get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertEquals("boom", e.getCause().getMessage());
        }
    }

    @Test
    public void cancelEndsPendingAndPeriodicTasks() throws Exception {
        // An hour's delay keeps the task pending for the whole test, so the 20 ms get has to time
        // out.
        ScheduledFuture later = service.schedule(() -> "never", 1, TimeUnit.HOURS);
        CountDownLatch listener = listenTo(later);
        try {
            later.get(20, TimeUnit.MILLISECONDS);
            fail();
        } catch (TimeoutException expected) {
        }
        assertFalse(later.isDone());
        assertTrue(later.cancel(false));
        // The second cancel returns false because the future is already done; the listener count
        // of 0 below shows that cancel ran the listeners before returning.
        assertFalse(later.cancel(false));
        assertTrue(later.isCancelled() && later.isDone());
        assertEquals(0, listener.getCount());
        try {
            later.get();
            fail();
        } catch (CancellationException expected) {
        }

        AtomicInteger runs = new AtomicInteger();
        CountDownLatch threeRuns = new CountDownLatch(3);
        ScheduledFuture periodic = service.scheduleAtFixedRate(() -> {
            runs.incrementAndGet();
            threeRuns.countDown();
        }, 0, 5, TimeUnit.MILLISECONDS);
        assertTrue(threeRuns.await(5, TimeUnit.SECONDS));
        assertFalse(periodic.isDone());
        CountDownLatch periodicListener = listenTo(periodic);
        // a thread blocked in get wakes up with the cancellation
        FutureTask<Throwable> waiter = new FutureTask<>(() -> {
            try {
                periodic.get();
                return null;
            } catch (CancellationException e) {
                return e;
            }
        });
        new Thread(waiter).start();
        // Gives the waiter time to block in get before the cancel, so the test covers waking a
        // blocked thread.
        Thread.sleep(20);
        assertTrue(periodic.cancel(false));
        assertTrue(waiter.get(5, TimeUnit.SECONDS) instanceof CancellationException);
        assertEquals(0, periodicListener.getCount());
        // The 50 ms wait spans ten 5 ms periods; an unchanged count shows the cancelled task was
        // not run again.
        int afterCancel = runs.get();
        Thread.sleep(50);
        assertEquals(afterCancel, runs.get());
    }
}
