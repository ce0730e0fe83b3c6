/*
 * Holds a context and lazily asks TwaProviderPicker which browser provider to use. The choice is
 * computed on the first read of action and reused after that. Connection is a custom tabs service
 * connection whose connect and disconnect callbacks do nothing.
 */
package com.beldalio.cardverifyui.browser

import android.content.ComponentName
import android.content.Context
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import com.google.androidbrowserhelper.trusted.TwaProviderPicker

internal class ServiceConnector(val context: Context) {

    val action: TwaProviderPicker.Action by lazy {
        TwaProviderPicker.pickProvider(context.packageManager)
    }

    internal class Connection: CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(componentName: ComponentName, customTabsClient: CustomTabsClient) {}
        override fun onServiceDisconnected(name: ComponentName) {}
    }
}
