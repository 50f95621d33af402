// Stand-in for com.google.android.gms.tasks.Task (Google Play services), written for this project:
// a task that is already complete, either with a result or with an exception.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    /** Used by the other stand-ins: a complete task, failed when exception is not null. */
    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null) {
            // The SDK throws RuntimeExecutionException instead, with the same cause.
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    /** The task is already complete, so the listener runs at once, on the calling thread. */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        // The SDK posts the listener to the main thread, so there it runs after this returns.
        listener.onComplete(this);
        return this;
    }
}
