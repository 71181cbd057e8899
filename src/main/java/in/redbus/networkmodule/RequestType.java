/*
 * The kinds of request a BaseNetworkRequest reports; FILE_UPLOAD is the only one.
 */
package in.redbus.networkmodule;

public enum RequestType {
    FILE_UPLOAD
}
