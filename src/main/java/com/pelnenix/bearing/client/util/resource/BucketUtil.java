/*
 * Fills a density placeholder in icon URLs from the device screen.
 */
package com.pelnenix.bearing.client.util.resource;

import com.pelnenix.bearing.client.ApplicationDelegate;

public class BucketUtil {

    /**
     * Puts the device's density bucket (mdpi, hdpi, xhdpi, ...) in place of {bucket} in an icon URL.
     * Other URLs pass unchanged.
     */
    public static String parseBucketFlag(String url) {
        if (url == null || !url.contains("{bucket}")) {
            return url;
        }
        int dpi = ApplicationDelegate.getContext().getResources().getDisplayMetrics().densityDpi;
        // Each bound is the highest dpi of its bucket: for example, 420 dpi is over 320 and at
        // most 480, so it gets xxhdpi; every occurrence of the placeholder is replaced.
        String bucket = dpi <= 120 ? "ldpi" : dpi <= 160 ? "mdpi" : dpi <= 240 ? "hdpi" : dpi <= 320 ? "xhdpi" : dpi <= 480 ? "xxhdpi" : "xxxhdpi";
        return url.replace("{bucket}", bucket);
    }
}
