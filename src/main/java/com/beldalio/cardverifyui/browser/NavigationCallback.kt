/*
 * Turns the hiding of the custom tab into a successful ActivityResult for the launcher's caller.
 */
package com.beldalio.cardverifyui.browser

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.browser.customtabs.CustomTabsCallback

internal class NavigationCallback(private val onResult: (ActivityResult) -> Unit) : CustomTabsCallback() {
    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
        super.onNavigationEvent(navigationEvent, extras)

        when (navigationEvent) {
            // Only TAB_HIDDEN reports anything; every other navigation event is ignored, and the
            // result carries no data intent.
            TAB_HIDDEN -> {
                // report a successful result once the tab is hidden
                onResult(ActivityResult(Activity.RESULT_OK, null))
            }
        }
    }
}
