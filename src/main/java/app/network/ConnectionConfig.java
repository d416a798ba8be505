/*
 * Describes an HTTP connection: its security, timeout, tunnelling, primary and fallback endpoints,
 * and enums for layering and tunnelling modes.
 */
package app.network;

import org.apache.http.HttpHost;

public interface ConnectionConfig {

    boolean isSecure();
    
    enum LayerMode {
        PLAIN,
        LAYERED
    }

    int getTimeout();

    enum TunnelMode {
        PLAIN,
        TUNNELLED;
    }

    boolean isTunnelled();

    HttpHost getEndpoint();

    HttpHost getFallbackEndpoint();
}
