/*
 * Supplies a Scheduler for the Android main thread. MainHolder builds it on first read of its
 * static field, which the Callable does. SchedulerHooks wraps that Callable once and decorates the
 * result on each getScheduler call.
 */
package app.sched.main;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.rxjava3.core.Scheduler;

import java.util.concurrent.Callable;

import schedulers.SchedulerHooks;

public abstract class AndroidSchedulers {

  private static final Scheduler lazyMainScheduler = SchedulerHooks.createScheduler(new Callable<Scheduler>() {
    @Override public Scheduler call() {
      return MainHolder.mainScheduler;
    }
  });

  /**
   * {@link Scheduler} which executes actions on the Android UI thread.
   */
  public static Scheduler getScheduler() {
    return SchedulerHooks.decorateScheduler(lazyMainScheduler);
  }

  private abstract static class MainHolder {
    static final Scheduler mainScheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()), false);
  }
}
