package in.redbus.networkmodule;

import java.lang.ref.WeakReference;

// Holds weak references so a pending retry does not keep the request or the callback alive.
public class WeakResponseRunner implements Runnable{
    private final WeakReference<RequestPojo> requestRef;
    private final WeakReference<RetrofitCallback.RetryScheduler> callbackRef;

    /**
     * Neither argument is held strongly; the caller must keep them reachable for the retry to
     * fire.
     */
    public WeakResponseRunner(RequestPojo request, RetrofitCallback.RetryScheduler retryCallback) {
        this.requestRef = new WeakReference<>(request);
        this.callbackRef = new WeakReference<>(retryCallback);
    }

    @Override
    public void run() {
            // If the scheduler has been collected, the retry is dropped without any callback.
            RetrofitCallback.RetryScheduler retryCallback = callbackRef == null ? null : callbackRef.get();
            if(retryCallback != null){
                retryCallback.onRetry(requestRef.get());
            }
    }
}
