// Stand-in for Google Play services Tasks (not available here): a result that arrives once;
// listeners always run on the main thread, also when added after the result is in.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Play services, where Task is abstract and a TaskCompletionSource completes it, this
 * stub's Task completes itself.
 */
public class Task<TResult> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successes = new ArrayList<>();
    private final List<OnFailureListener> failures = new ArrayList<>();
    private boolean done;
    private TResult result;
    private Exception error;

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (!done) successes.add(listener);
        else if (error == null) { TResult r = result; main.post(() -> listener.onSuccess(r)); }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!done) failures.add(listener);
        else if (error != null) { Exception e = error; main.post(() -> listener.onFailure(e)); }
        return this;
    }

    /** Stand-in plumbing: completes the task with a result (first completion wins). */
    public synchronized void setResult(TResult value) {
        if (done) return;
        done = true;
        result = value;
        for (OnSuccessListener<? super TResult> l : successes) main.post(() -> l.onSuccess(value));
        successes.clear();
        failures.clear();
    }

    /** Stand-in plumbing: completes the task with a failure (first completion wins). */
    public synchronized void setException(Exception e) {
        if (done) return;
        done = true;
        error = e;
        for (OnFailureListener l : failures) main.post(() -> l.onFailure(e));
        successes.clear();
        failures.clear();
    }
}
