package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * Stand-in for the Google Play services client, which needs Play services on a device and can't run here.
 * A task that is complete when it is made: it holds a result or a failure, and calls each
 * listener added for it at once.
 */
public class Task<TResult> {
    private final TResult result;
    private final Exception failure;

    private Task(TResult result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forFailure(Exception failure) {
        return new Task<>(null, failure);
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (failure == null)
            return result;
        if (exceptionType.isInstance(failure))
            throw exceptionType.cast(failure);
        throw new RuntimeException(failure);
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        if (failure == null)
            listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        if (failure != null)
            listener.onFailure(failure);
        return this;
    }
}
