/*
 * Runs RxJava work on the thread of a given Android Handler. Each task is wrapped in a
 * ScheduledRunnable and sent as a delayed Message whose callback is that runnable. Workers put
 * themselves in each message's obj so that disposing a worker removes all of its pending messages
 * at once.
 */
package app.sched.main;

import android.os.Handler;
import android.os.Message;

import io.reactivex.rxjava3.core.Scheduler;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

// Scheduler that posts its work to an Android Handler
final class HandlerScheduler extends Scheduler {
  private final Handler handler;
  private final boolean async;

  HandlerScheduler(Handler handler, boolean async) {
    this.handler = handler;
    this.async = async;
  }

  @Override public Scheduler.Worker createWorker() {
    return new HandlerWorker(handler, async);
  }

  @Override public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
    if (run == null) throw new NullPointerException("run == null");
    if (unit == null) throw new NullPointerException("unit == null");
    run = RxJavaPlugins.onSchedule(run);
    ScheduledRunnable scheduledRunnable = new ScheduledRunnable(handler, run);
    // The Message runs scheduledRunnable when dispatched, and the same object is returned as the
    // Disposable, so dispose can remove it by identity.
    Message message = Message.obtain(handler, scheduledRunnable);
    if (async) {
      message.setAsynchronous(true);
    }
    handler.sendMessageDelayed(message, unit.toMillis(delay));
    return scheduledRunnable;
  }

  private static final class ScheduledRunnable implements Runnable, Disposable {
    private final Handler handler;
    private final Runnable runnable;
    private volatile boolean disposed;

    ScheduledRunnable(Handler handler, Runnable runnable) {
      this.handler = handler;
      this.runnable = runnable;
    }

    @Override public void dispose() {
      // Removes only pending messages for this runnable; a run already in progress continues.
      handler.removeCallbacks(this);
      disposed = true;
    }

    @Override public boolean isDisposed() {
      return disposed;
    }

    @Override public void run() {
      try {
        // Errors go to RxJavaPlugins.onError instead of being thrown on the handler's thread.
        runnable.run();
      } catch (Throwable t) {
        RxJavaPlugins.onError(t);
      }
    }
  }

  private static final class HandlerWorker extends Scheduler.Worker {
    private final Handler handler;
    private final boolean async;
    private volatile boolean disposed;

    HandlerWorker(Handler handler, boolean async) {
      this.handler = handler;
      this.async = async;
    }

    @Override public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
      if (run == null) throw new NullPointerException("run == null");
      if (unit == null) throw new NullPointerException("unit == null");
      if (disposed) return Disposable.disposed();

      run = RxJavaPlugins.onSchedule(run);
      ScheduledRunnable scheduledRunnable = new ScheduledRunnable(handler, run);
      Message message = Message.obtain(handler, scheduledRunnable);
      // The tag lets removeCallbacksAndMessages(this) in dispose find this message.
      message.obj = this;
      if (async) {
        message.setAsynchronous(true);
      }
      handler.sendMessageDelayed(message, unit.toMillis(delay));

      // Checks again after sending: dispose may have run in between and missed this message, so it
      // is removed here.
      if (disposed) {
        handler.removeCallbacks(scheduledRunnable);
        return Disposable.disposed();
      }

      return scheduledRunnable;
    }

    @Override public void dispose() {
      disposed = true;
      handler.removeCallbacksAndMessages(this);
    }

    @Override public boolean isDisposed() {
      return disposed;
    }
  }
}
