/*
 * Hook that may replace a request or response; NetworkHelper.applyInterceptors calls
 * interceptResponse in reverse list order.
 */
package app.network;

import in.redbus.networkmodule.NetworkResponse;
import in.redbus.networkmodule.RequestPojo;

public interface NetworkInterceptor<T> {
    NetworkResponse<T> interceptResponse(NetworkResponse<T> response);

    RequestPojo<T> interceptRequest(RequestPojo<T> request);
}
