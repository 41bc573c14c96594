/*
 * Builds events server URLs: the constructor picks the host from the environment string resource
 * and adds the API path, and the chainable methods append more path and query parts before build
 * or toString.
 */
package com.pelnenix.bearing.client.global.service;

import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Builds the URLs of the events server's APIs, on the host of the app's environment.
 */
public class CompassUriBuilder {

    public enum UrlType {
        V3_PUSH_NOTIFICATIONS("api/v3/push_notifications");

        private final String path;

        UrlType(String path) {
            this.path = path;
        }
    }

    private final Uri.Builder builder;

    public CompassUriBuilder(UrlType type) {
        // Production uses the bare host, every other environment puts its name into the host.
        String environment = ApplicationDelegate.getEnvironment() == ApplicationDelegate.Environment.PRODUCTION
                ? "" : "." + ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.cc_environment);
        builder = Uri.parse("https://events" + environment + ".pelnenix.com").buildUpon().appendEncodedPath(type.path);
    }

    public static String getAppOid() {
        return ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.cc_application_oid);
    }

    public CompassUriBuilder appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
        return this;
    }

    /**
     * Encoded paths are appended as given, so the caller must escape reserved characters, while
     * appendQueryParameter encodes its key and value itself.
     */
    public CompassUriBuilder appendEncodedPath(String path) {
        builder.appendEncodedPath(path);
        return this;
    }

    public Uri build() {
        return builder.build();
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
