package in.redbus.networkmodule;

import in.redbus.networkmodule.config.DefaultConfig;

/**
 * Names the HTTP client a request goes through. Requests with the same tag share one client.
 */
public class NetworkClientProperties {
    public final String tag;
    /**
     * Timeouts for this client; null takes the module's network config.
     */
    public final DefaultConfig clientConfig;

    public NetworkClientProperties(String tag, DefaultConfig clientConfig) {
        this.tag = tag;
        this.clientConfig = clientConfig;
    }
}
