/*
 * Parcelable outcomes of the browser flow: completed, canceled with a reason, or failed with an
 * error.
 */
package com.beldalio.cardverifyui.browser

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
open class BrowserResult : Parcelable {
    @Parcelize
    object Completed : BrowserResult()
    @Parcelize
    class Canceled(val reason: CancelReason) : BrowserResult()
    @Parcelize
    class Failed(val error: Throwable) : BrowserResult()
}
