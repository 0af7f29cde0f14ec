/*
 * Lets the creation and decoration of RxJava Scheduler instances be intercepted by two optional
 * static hooks. createScheduler calls the Callable directly when no schedulerHook is set;
 * otherwise it hands the Callable itself to the hook and uses the result. decorateScheduler
 * returns the scheduler unchanged unless decoratorHook is set. Any throwable from a hook or
 * Callable is rethrown through ExceptionHelper.wrapOrThrow.
 */
package schedulers;

import io.reactivex.rxjava3.core.Scheduler;

import io.reactivex.rxjava3.internal.util.ExceptionHelper;

import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.Callable;

public abstract class SchedulerHooks {
    /**
     * Volatile, so each call sees the latest hook; callers read it once into a local so the null
     * check and the call use the same value.
     */
    private static volatile Function<Object, Object> decoratorHook;
    private static volatile Function<Object, Object> schedulerHook;

    static Object applyHook(Function<Object, Object> hook, Object instance) {
        try {
            return hook.apply(instance);
        } catch (Throwable e) {
            // wrapOrThrow throws Errors, returns RuntimeExceptions as they are, and wraps checked
            // exceptions in a RuntimeException.
            throw ExceptionHelper.wrapOrThrow(e);
        }
    }

    /**
     * The hook receives the Callable, not its result, and must return a non-null Scheduler; a
     * non-Scheduler result fails the cast.
     */
    static Scheduler applyCallableHook(Function<Object, Object> hook, Callable instance) {
        Scheduler scheduler = (Scheduler) applyHook(hook, instance);
        if (scheduler != null) {
            return scheduler;
        }
        throw new NullPointerException("Scheduler Callable returned null");
    }

    static Scheduler callScheduler(Callable instance) {
        try {
            Scheduler scheduler = (Scheduler) instance.call();
            if (scheduler != null) {
                return scheduler;
            }
            // This NullPointerException is caught below and rethrown unchanged, because it is a
            // RuntimeException.
            throw new NullPointerException("Scheduler Callable returned null");
        } catch (Throwable e) {
            throw ExceptionHelper.wrapOrThrow(e);
        }
    }

    public static Scheduler createScheduler(Callable s) {
        if (s != null) {
            Function<Object, Object> f = schedulerHook;
            return f == null ? callScheduler(s) : applyCallableHook(f, s);
        }
        // A null argument is rejected before any hook is consulted.
        throw new NullPointerException("scheduler == null");
    }

    public static Scheduler decorateScheduler(Scheduler scheduler) {
        if (scheduler != null) {
            Function<Object, Object> f = decoratorHook;
            return f == null ? scheduler : (Scheduler) applyHook(f, scheduler);
        }
        throw new NullPointerException("scheduler == null");
    }
}
