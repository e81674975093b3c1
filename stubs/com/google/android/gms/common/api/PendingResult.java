// Stand-in for Google Play services' PendingResult: the real client library only talks to the Play
// services app on a device. Here the work runs on a background thread as soon as the result is
// made; await blocks for it and setResultCallback delivers it on the main looper. A time-out or a
// failure of the work gives the result that `failed` builds from a non-success Status.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

public abstract class PendingResult<R extends Result> {
    private static final int INTERNAL_ERROR = 8;
    private static final int INTERRUPTED = 14;
    private static final int TIMEOUT = 15;

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "gms-pending-result");
        t.setDaemon(true);
        return t;
    });

    private final FutureTask<R> task;
    private final Function<Status, R> failed;
    private ResultCallback<? super R> callback;
    private boolean delivered;

    protected PendingResult(Callable<R> work, Function<Status, R> failed) {
        this.failed = failed;
        this.task = new FutureTask<R>(work) {
            @Override
            protected void done() {
                deliver();
            }
        };
        WORKERS.execute(task);
    }

    public R await(long time, TimeUnit unit) {
        try {
            return task.get(time, unit);
        } catch (TimeoutException e) {
            return failed.apply(new Status(TIMEOUT, "TIMEOUT"));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return failed.apply(new Status(INTERRUPTED, "INTERRUPTED"));
        } catch (ExecutionException | RuntimeException e) {
            return failed.apply(new Status(INTERNAL_ERROR, String.valueOf(e.getCause() != null ? e.getCause() : e)));
        }
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        synchronized (this) {
            this.callback = callback;
        }
        if (task.isDone()) {
            deliver();
        }
    }

    private void deliver() {
        final ResultCallback<? super R> cb;
        synchronized (this) {
            if (callback == null || delivered) {
                return;
            }
            delivered = true;
            cb = callback;
        }
        final R result = await(0, TimeUnit.NANOSECONDS);
        new Handler(Looper.getMainLooper()).post(() -> cb.onResult(result));
    }
}
