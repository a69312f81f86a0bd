package com.selbenex.pexkit;

/**
 * Target of an SRV lookup: gives the host to look up and takes the node found.
 */
public interface ISrvResponder {
    String getHost();
    void setHost(String host);
    void setPort(Integer port);
}
