// Stand-in browser for the tests and CardVerifyStart: a browser is another program and isn't
// rebuilt here. It accepts custom tabs sessions and lets its caller send them navigation events.
package com.beldalio.cardverify.webwrapper

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A custom tabs service that records each session and answers every other call with a fixed value
 * and no side effects.
 */
class StandInBrowser : CustomTabsService() {
    /**
     * Session tokens in the order they were created; navigate sends events only to the sessions in
     * this list.
     */
    private val sessions = mutableListOf<CustomTabsSessionToken>()

    /**
     * Always accepts, because adding to a list returns true and the client takes that as a new
     * session.
     */
    override fun newSession(sessionToken: CustomTabsSessionToken) = sessions.add(sessionToken)
    override fun warmup(flags: Long) = true
    override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: List<Bundle>?) = true
    override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
    override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = false
    override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri) = false
    /**
     * Message posting is always refused with RESULT_FAILURE_DISALLOWED.
     */
    override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?) = RESULT_FAILURE_DISALLOWED
    override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false
    override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false

    /** Sends [event] (a CustomTabsCallback navigation event) to every open session. */
    fun navigate(event: Int) = sessions.forEach { it.callback?.onNavigationEvent(event, null) }

    companion object {
        /**
         * The tests compare this package with the one on the started trusted web activity intent.
         */
        const val PACKAGE = "org.example.browser"

        /** Installs the browser in Robolectric's package manager and bindService. */
        fun install(application: Application): StandInBrowser {
            val component = ComponentName(PACKAGE, StandInBrowser::class.java.name)
            val packageManager = shadowOf(application.packageManager)
            // Registering the service with a custom tabs filter lets queryIntentServices find this
            // package, and TwaProviderPicker then picks it.
            packageManager.addServiceIfNotPresent(component)
            packageManager.addIntentFilterForService(component, IntentFilter(ACTION_CUSTOM_TABS_CONNECTION))
            // setupService creates the instance that the binder from onBind forwards to, so the
            // sessions the activity opens land in the returned object.
            val browser = Robolectric.setupService(StandInBrowser::class.java)
            val binder = browser.onBind(Intent(ACTION_CUSTOM_TABS_CONNECTION))
            // bindService for this component now hands back that binder, so clients connect to the
            // same instance that install returns.
            shadowOf(application).setComponentNameAndServiceForBindService(component, binder)
            return browser
        }
    }
}
