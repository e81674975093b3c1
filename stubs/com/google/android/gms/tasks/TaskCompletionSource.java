// Stand-in for Google Play services' TaskCompletionSource: the real client library only talks to
// the Play services app on a device. The producer side of a Task.
package com.google.android.gms.tasks;

public final class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public void setResult(TResult result) {
        task.setResult(result);
    }

    public Task<TResult> getTask() {
        return task;
    }
}
