package in.redbus.networkmodule;

/**
 * Receives the outcome of a request: a converted body, or the exception that ended it.
 */
public interface ResponseDelivery<T> {
    void deliver(NetworkResponse<T> response);
}
