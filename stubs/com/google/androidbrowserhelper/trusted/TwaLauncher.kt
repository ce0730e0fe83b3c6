// Stand-in for the browser helper library (com.google.androidbrowserhelper), which no registry
// serves here: only the members this project calls, written from its callers on androidx.browser.
package com.google.androidbrowserhelper.trusted

import android.content.ComponentName
import android.content.Context
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.trusted.TrustedWebActivityIntentBuilder

class TwaLauncher(private val context: Context) {
    private var connection: CustomTabsServiceConnection? = null

    /**
     * Binds to the picked browser's custom tabs service, opens a session that reports to
     * [callback] and starts the trusted web activity built by [builder] in that browser.
     * [unusedOption] is taken for the callers' signature only: they pass null.
     */
    fun launch(
        builder: TrustedWebActivityIntentBuilder,
        callback: CustomTabsCallback,
        unusedOption: Any?,
        completionCallback: Runnable?
    ) {
        val provider = TwaProviderPicker.pickProvider(context.packageManager).provider
        val connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                val session = client.newSession(callback) ?: return
                builder.build(session).launchTrustedWebActivity(context)
                completionCallback?.run()
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }
        // With no custom tabs browser this launches nothing; the library then falls back to
        // opening the page elsewhere.
        if (CustomTabsClient.bindCustomTabsService(context, provider, connection)) this.connection = connection
    }

    /** Unbinds from the browser's custom tabs service, if [launch] bound to it. */
    fun destroy() {
        connection?.let { context.unbindService(it) }
        connection = null
    }
}
