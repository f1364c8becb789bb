// Stand-in for Google Play services' Task (play-services-tasks): a task that is already complete,
// with a result or an exception. Only the members that the app calls.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            // An exception of another type fails here with ClassCastException; the library wraps
            // it in RuntimeExecutionException.
            throw exceptionType.cast(exception);
        }
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Calls the listener at once on the caller's thread; the library posts it to the main
        // thread even for a finished task.
        listener.onComplete(this);
        return this;
    }
}
