/* Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * A result worked out on the calling thread when it is asked for, by await or by
 * setResultCallback; the callback then gets it on the main thread.
 */
public abstract class PendingResult<R extends Result> {

    protected abstract R compute();

    /** Blocks until the result is there; the lookup itself bounds the wait. */
    public R await(long time, TimeUnit unit) {
        return compute();
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        final R result = compute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
