// Stand-in for the browser helper library (com.google.androidbrowserhelper), which no registry
// serves here: only the members this project calls, written from its callers on androidx.browser.
package com.google.androidbrowserhelper.trusted

import android.content.Intent
import android.content.pm.PackageManager
import androidx.browser.customtabs.CustomTabsService

object TwaProviderPicker {
    /** The picked browser: its package, or null where no browser offers a custom tabs service. */
    class Action(val provider: String?)

    fun pickProvider(packageManager: PackageManager): Action {
        val services = packageManager.queryIntentServices(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0)
        /**
         * Takes the first listed service, unlike the library, which ranks browsers.
         */
        return Action(services.firstOrNull()?.serviceInfo?.packageName)
    }
}
