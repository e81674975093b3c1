// Stand-in for Google Play services' Task: the real client library only talks to the Play services
// app on a device. A result that completes once (through TaskCompletionSource); success listeners
// are called on the main looper, posted, whether added before or after completion.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class Task<TResult> {
    private final List<OnSuccessListener<? super TResult>> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        synchronized (this) {
            if (!complete) {
                pending.add(listener);
                return this;
            }
        }
        post(listener);
        return this;
    }

    void setResult(TResult value) {
        List<OnSuccessListener<? super TResult>> toCall;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            toCall = new ArrayList<>(pending);
            pending.clear();
        }
        for (OnSuccessListener<? super TResult> l : toCall) {
            post(l);
        }
    }

    private void post(final OnSuccessListener<? super TResult> listener) {
        final TResult value = result;
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(value));
    }
}
