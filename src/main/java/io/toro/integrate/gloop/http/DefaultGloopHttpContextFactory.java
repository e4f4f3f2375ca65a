/*
 * Builds the Apache HttpClient context for one HTTP call. With an Auth it registers the user name
 * and password for the target host only. For basic auth it also caches a basic scheme for that
 * host, so the credentials go out with the first request instead of waiting for a challenge. A
 * tracker, when given, is stored under its attribute.
 */
package io.toro.integrate.gloop.http;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.HttpContext;

/**
 * Makes the context of one HTTP call: the {@link Auth}'s credentials for the target host (basic
 * ones sent with the first request) and the {@link Trackable} under its attribute.
 */
public final class DefaultGloopHttpContextFactory implements GloopHttpContextFactory {

    @Override
    public HttpContext create(Auth auth, HttpHost host, Trackable trackerInfo) {
        HttpClientContext context = HttpClientContext.create();
        if (auth != null) {
            CredentialsProvider credentials = new BasicCredentialsProvider();
            // AuthScope(host) limits the credentials to that host, so redirects to other hosts do
            // not receive them.
            credentials.setCredentials(new AuthScope(host),
                    new UsernamePasswordCredentials(auth.getUsername(), auth.getPassword()));
            context.setCredentialsProvider(credentials);
            // Without the cached BasicScheme, the client would send credentials only after a 401
            // challenge, in whatever scheme the server names.
            if (auth.isBasic()) {
                AuthCache authCache = new BasicAuthCache();
                authCache.put(host, new BasicScheme());
                context.setAuthCache(authCache);
            }
        }
        if (trackerInfo != null) {
            // Only a non-null tracker is stored, so code reading the attribute sees null when
            // there is no tracker.
            context.setAttribute(Trackable.CONTEXT_ATTRIBUTE, trackerInfo);
        }
        return context;
    }
}
