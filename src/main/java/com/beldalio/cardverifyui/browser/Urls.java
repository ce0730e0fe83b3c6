/*
 * Holds two fixed URIs, parsed once when the class loads: an HTTPS demo page and a custom-scheme
 * return address.
 */
package com.beldalio.cardverifyui.browser;

import android.net.Uri;

/**
 * An object representing important urls.
 */
public final class Urls {
    public final static Uri CARD_VERIFY_WEB_DEMO_URI =
            Uri.parse("https://demo-web.example/web-native-demo.html");

    /**
     * Uses an app-defined scheme rather than HTTPS.
     */
    public final static Uri CARD_VERIFY_WEB_RETURN_URI = Uri.parse("stripesdk://scan_return_url");
}
