/*
 * Runs a request as a file upload. execute returns early once the request is cancelled; otherwise
 * it prepares and runs the call. Any exception goes to NetworkHelper, which delivers the error
 * asynchronously.
 */
package in.redbus.networkmodule;

import cache.RequestCache;
import httpcall.NetworkCall;
import app.network.NetworkHelper;

public class FileUploadRequest<T> extends BaseNetworkRequest<T> {
    public FileUploadRequest(RequestPojo<T> request, ResponseDelivery<T> delivery) {
        super(request, delivery);
    }

    @Override
    void execute() {
        try {
            if (isCancelled()) {
                return;
            }

            prepareRequest();
            executeCall();

        } catch (Exception networkError) {
            NetworkHelper.deliverErrorAsync(getDelivery(), getRequest(), networkError);
        }
    }

    @Override
    RequestType getRequestType() {
        return RequestType.FILE_UPLOAD;
    }

    @Override
    NetworkCall buildRequestFactory(BaseNetworkRequest baseRequest) {
        // The cache is set first because getCache() is read when the call is created below.
        setCache(new RequestCache(getRequest()));
        return new NetworkCall(NetworkCall.create(
                getRequest(),
                getDelivery(),
                asCallback(),
                getCache()
        ));
    }
}
