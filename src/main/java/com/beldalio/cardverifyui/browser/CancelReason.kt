/*
 * Parcelable reasons for a canceled result, carried inside BrowserResult.Canceled.
 */
package com.beldalio.cardverifyui.browser

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
open class CancelReason : Parcelable {
    @Parcelize
    object UserDismissed : CancelReason()
    @Parcelize
    object Other : CancelReason()
    @Parcelize
    object Unknown : CancelReason()
}
