package com.wellelia.wakanimapp.common.models;

/**
 * Makes the image and link paths the server sends absolute: "//host/x" gets the https scheme
 * and "/x" is taken from the web site; a full URL or null is returned as it is.
 */
final class ModelUrls {

    private static final String SITE = "https://www.videoportal.example";

    private ModelUrls() {
    }

    static String absolute(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        if (url.startsWith("//")) {
            return "https:" + url;
        }
        if (url.startsWith("/")) {
            return SITE + url;
        }
        return url;
    }
}
