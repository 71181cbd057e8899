/*
 * Base for one request's run. prepareRequest lets each request interceptor replace the request,
 * then fills path and query parameters into completeUrl. executeCall then builds a fresh call
 * through buildRequestFactory and enqueues it. When the callback schedules a retry, onRetry builds
 * and enqueues another call in the same way. prepareRequest has to run before the first
 * executeCall, because asCallback captures the request field once and never sees later
 * replacements.
 */
package in.redbus.networkmodule;

import app.network.HttpHeaderUtils;
import app.network.NetworkHelper;
import app.network.NetworkInterceptor;

import cache.RequestCache;

import httpcall.NetworkCall;

import java.util.ArrayList;

import retrofit2.Call;

/**
 * One request's run: the request interceptors and URL parameters are applied once, then the call
 * is sent, and sent again on each retry.
 */
public abstract class BaseNetworkRequest<T> implements RetrofitCallback.RetryScheduler {
    private RequestPojo<T> request;
    private final ResponseDelivery<T> delivery;
    private RequestCache cache;
    private RetrofitCallback<T> callback;
    private Call<String> call;

    BaseNetworkRequest(RequestPojo<T> request, ResponseDelivery<T> delivery) {
        this.request = request;
        this.delivery = delivery;
    }

    abstract void execute();

    abstract RequestType getRequestType();

    abstract NetworkCall buildRequestFactory(BaseNetworkRequest baseRequest);

    boolean isCancelled() {
        // Only the latest call is checked; before the first executeCall there is no call, so the
        // request counts as not cancelled.
        return call != null && call.isCanceled();
    }

    /**
     * Request interceptors run in list order, each getting the previous one's result.
     */
    void prepareRequest() {
        // Iterates a copy, so an interceptor may change the request's interceptor list without
        // breaking the loop.
        for (NetworkInterceptor interceptor : new ArrayList<NetworkInterceptor>(request.getInterceptors())) {
            request = interceptor.interceptRequest(request);
        }
        // Path parameters are replaced first, and the query string is appended to that result.
        request.completeUrl = HttpHeaderUtils.appendQueryParams(
                HttpHeaderUtils.replacePathParams(request.completeUrl, request.pathKeyValue), request.getQueryParams());
    }

    void executeCall() {
        // A new call is built for every attempt, because a Retrofit call can be enqueued only
        // once.
        call = buildRequestFactory(this).getCall();
        call.enqueue(asCallback());
    }

    @Override
    public void onRetry(RequestPojo retryRequest) {
        try {
            executeCall();
        } catch (Exception networkError) {
            NetworkHelper.deliverErrorAsync(delivery, request, networkError);
        }
    }

    ResponseDelivery<T> getDelivery() {
        return delivery;
    }

    RequestPojo<T> getRequest() {
        return request;
    }

    void setCache(RequestCache cache) {
        this.cache = cache;
    }

    RequestCache getCache() {
        return cache;
    }

    RetrofitCallback<T> asCallback() {
        // Created on first use and kept, so every attempt reports to the same callback holding the
        // same request, whose retryCount counts down across attempts.
        if (callback == null) {
            callback = new RetrofitCallback<>(request, delivery, this);
        }
        return callback;
    }
}
