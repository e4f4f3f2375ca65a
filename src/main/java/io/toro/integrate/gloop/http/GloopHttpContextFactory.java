package io.toro.integrate.gloop.http;

import org.apache.http.HttpHost;
import org.apache.http.protocol.HttpContext;

/**
 * Makes the context of one HTTP call. It holds no cookie store of its own, so the client's
 * default store is used.
 */
public interface GloopHttpContextFactory {

    /**
     * @param auth the credentials for {@code host}, or null for none
     * @param host the target host
     * @param trackerInfo the tracking metadata, or null for none
     */
    HttpContext create(Auth auth, HttpHost host, Trackable trackerInfo);
}
