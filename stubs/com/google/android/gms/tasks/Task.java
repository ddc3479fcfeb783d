// Stand-in for Google Play services' Task (no registry here serves it): an already finished task
// holding either its result or the exception it failed with.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception == null) return result;
        if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
        // The real Task throws RuntimeExecutionException here, not IllegalStateException.
        throw new IllegalStateException(exception);
    }
}
