/*
 * Handles the outcome of each attempt of a request. A 2xx response is converted through
 * NetworkHelper, written to the cache in the background, logged and delivered; a conversion error
 * is delivered as an error instead. A failure or a non-2xx response is retried while retryCount is
 * above zero: the count drops by one and the retry is scheduled on the background executor. With
 * no retries left, the failure is logged and delivered. The static set holds a callback from the
 * moment a retry is scheduled until the next attempt reports back.
 */
package in.redbus.networkmodule;

import app.network.NetworkHelper;

import executor.ExecutorHolder;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import transport.TransportResponse;

/**
 * Turns a finished call into a delivery. A failure or a non-2xx answer is retried while the
 * request's retryCount lasts, each time after retryStepSize x retryTimeUnit.
 */
public class RetrofitCallback<T> implements Callback<String> {

    public interface RetryScheduler {
        void onRetry(RequestPojo request);
    }

    /**
     * WeakResponseRunner holds the request and scheduler weakly; this set keeps them reachable
     * until the retried call reports back.
     */
    private static final Set<RetrofitCallback<?>> waitingForRetry = ConcurrentHashMap.newKeySet();

    private final RequestPojo<T> request;
    private final ResponseDelivery<T> delivery;
    private final RetryScheduler retryScheduler;

    public RetrofitCallback(RequestPojo<T> request, ResponseDelivery<T> delivery, RetryScheduler retryScheduler) {
        this.request = request;
        this.delivery = delivery;
        this.retryScheduler = retryScheduler;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // Removed first, so the callback leaves the waiting set whatever this attempt's outcome.
        waitingForRetry.remove(this);
        if (!response.isSuccessful()) {
            // HttpException carries the response, so a final error delivery still has the status
            // code.
            retryOrFail(call, new HttpException(response));
            return;
        }
        try {
            // Conversion runs before caching and logging, so a body that fails to convert is never
            // cached.
            NetworkResponse<T> networkResponse = NetworkHelper.buildNetworkResponse(new TransportResponse(response), request);
            NetworkHelper.cacheInBackground(response, request);
            NetworkHelper.logResponse(call, response);
            NetworkHelper.deliverResponseAsync(request, networkResponse, delivery);
        } catch (Exception conversionError) {
            NetworkHelper.deliverErrorAsync(delivery, request, conversionError);
        }
    }

    @Override
    public void onFailure(Call<String> call, Throwable throwable) {
        waitingForRetry.remove(this);
        retryOrFail(call, throwable);
    }

    private void retryOrFail(Call<String> call, Throwable throwable) {
        // retryCount lives on the shared request: with retryCount 2 there are three attempts in
        // all, and the third failure is delivered.
        if (request.retryCount > 0) {
            request.retryCount--;
            // With retryStepSize 2 and SECONDS as the unit, toMillis(1) is 1000, so the delay is
            // 2000 ms; the cast drops any fraction of a millisecond.
            long delayMillis = (long) (request.getRetryStepSize() * request.getRetryTimeUnit().toMillis(1));
            waitingForRetry.add(this);
            ExecutorHolder.getInstance().background()
                    .schedule(new WeakResponseRunner(request, retryScheduler), delayMillis, TimeUnit.MILLISECONDS);
            return;
        }
        NetworkHelper.logFailure(call, throwable);
        NetworkHelper.deliverErrorAsync(delivery, request, throwable);
    }
}
