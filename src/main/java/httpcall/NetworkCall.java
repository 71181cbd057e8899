/*
 * Builds a Retrofit call for a RequestPojo. create takes the Retrofit instance that
 * NetworkManagerImpl keeps for the request. It copies the request's headers into a map of strings
 * and returns a GET, or a POST with a JSON body, on the request's completeUrl. The call is
 * returned without being enqueued.
 */
package httpcall;

import com.google.gson.Gson;

import in.redbus.networkmodule.HttpMethod;
import in.redbus.networkmodule.NetworkManagerImpl;
import in.redbus.networkmodule.RequestPojo;
import in.redbus.networkmodule.ResponseDelivery;

import cache.RequestCache;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The HTTP call built from a RequestPojo: its method, complete URL, headers as strings and, for a
 * POST, its body as JSON.
 */
public class NetworkCall {
    interface Api {
        @GET
        Call<String> get(@Url String url, @HeaderMap Map<String, String> headers);

        @POST
        Call<String> post(@Url String url, @HeaderMap Map<String, String> headers, @Body RequestBody body);
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final Call<String> call;

    public NetworkCall(Call<String> call) {
        this.call = call;
    }

    public Call<String> getCall() {
        return call;
    }

    public static <T> Call<String> create(RequestPojo<T> request, ResponseDelivery<T> delivery, Callback<String> callback, RequestCache cache) {
        Api api = NetworkManagerImpl.getInstance().getRetrofit(request).create(Api.class);
        Map<String, String> headers = new HashMap<>();
        if (request.getHeaders() != null) {
            for (Map.Entry<String, Object> header : request.getHeaders().entrySet()) {
                // String.valueOf turns each value into text: an Integer 3 becomes "3", and a null
                // value becomes the text "null".
                headers.put(header.getKey(), String.valueOf(header.getValue()));
            }
        }
        // Only GET takes this branch; any other method falls through to a POST.
        if (request.requestMethod == HttpMethod.GET) {
            return api.get(request.completeUrl, headers);
        }
        // A null body is posted as an empty body, not as the JSON literal null that Gson would
        // write for it.
        String json = request.requestJsonBody != null ? new Gson().toJson(request.requestJsonBody) : "";
        return api.post(request.completeUrl, headers, RequestBody.create(json, JSON));
    }
}
