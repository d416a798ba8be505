package app.network;

import nf.m_2;

public interface ConnectionConfig {

    boolean isSecure();
    
    /**
     * Layering and tunnelling are separate choices, each with its own enum.
     */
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

    m_2 getEndpoint();

    m_2 getFallbackEndpoint();
}
