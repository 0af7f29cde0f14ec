/*
 * Tests the scheduler from AndroidSchedulers on Robolectric's main looper. Each task records its
 * name and whether it ran on the main looper. The looper's clock is advanced by hand, which shows
 * when delayed work runs and that disposed work never runs.
 */
package app.sched.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidSchedulersTest {

    private final List<String> ran = new ArrayList<>();

    private Runnable record(final String name) {
        return new Runnable() {
            @Override public void run() {
                // The suffix records the thread: a task run on the main looper is tagged @main,
                // any other @other.
                ran.add(name + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
            }
        };
    }

    /** Work runs on the main looper, delayed work after its delay, disposed work never. */
    @Test
    public void runsOnMainLooperAfterDelayUnlessDisposed() throws Exception {
        Scheduler scheduler = AndroidSchedulers.getScheduler();
        // The task is scheduled from another thread and still must run on the main looper.
        Thread caller = new Thread(() -> scheduler.scheduleDirect(record("now")));
        caller.start();
        caller.join();
        scheduler.scheduleDirect(record("later"), 100, TimeUnit.MILLISECONDS);
        Disposable cancelled = scheduler.scheduleDirect(record("cancelled"), 50, TimeUnit.MILLISECONDS);
        cancelled.dispose();

        // At 99 ms the task due at 100 ms has not run, and the 50 ms task has passed its time but
        // stays silent because it was disposed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(List.of("now@main"), ran);
        // One more millisecond reaches 100 ms, so later runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("now@main", "later@main"), ran);
        assertTrue(cancelled.isDisposed());
    }

    /** Disposing a worker drops all its pending work, and it takes no more. */
    @Test
    public void disposedWorkerRunsNothing() {
        Scheduler.Worker worker = AndroidSchedulers.getScheduler().createWorker();
        worker.schedule(record("a"));
        worker.schedule(record("b"), 10, TimeUnit.MILLISECONDS);
        worker.dispose();
        // Once the worker is disposed, schedule hands back a Disposable that is already disposed.
        assertTrue(worker.schedule(record("c")).isDisposed());

        // A full second passes both a's immediate time and b's 10 ms delay, so the empty list
        // shows that dispose removed both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(), ran);
    }
}
