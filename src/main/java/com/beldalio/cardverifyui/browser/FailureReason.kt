package com.beldalio.cardverifyui.browser

/**
 * The error code that the verification page's return link carries, as a Throwable for
 * BrowserResult.Failed.
 */
internal class FailureReason(message: String) : Throwable(message)
