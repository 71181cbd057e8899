/*
 * Runs every request it is given as a FileUploadRequest and starts it at once.
 */
package in.redbus.networkmodule;

public final class RequestFactory {
    private RequestFactory() {
    }

    public static <T> void createAndExecute(RequestPojo<T> request, ResponseDelivery<T> delivery) {
        new FileUploadRequest<>(request, delivery).execute();
    }
}
