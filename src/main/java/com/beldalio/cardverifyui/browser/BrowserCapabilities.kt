/*
 * Says whether a trusted web browser is available, optionally naming its package.
 */
package com.beldalio.cardverifyui.browser

internal sealed class BrowserCapabilities {
    class TrustedWeb(val packageName: String?): BrowserCapabilities()
    object Unsupported: BrowserCapabilities()
}
