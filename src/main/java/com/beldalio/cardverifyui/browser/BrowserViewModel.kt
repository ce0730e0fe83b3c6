/*
 * Opens a URI either as a trusted web activity or through a browser chooser, and turns the intent
 * that later comes back into a BrowserResult. The Factory picks the path when it creates the view
 * model, by briefly binding to the provider's custom tabs service. Callers invoke launch and later
 * pass the returning intent to parseResult. The hasLaunched flag lives in the SavedStateHandle, so
 * it records that a launch happened even after the view model is recreated.
 */
package com.beldalio.cardverifyui.browser

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.trusted.TrustedWebActivityIntentBuilder
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import com.beldalio.cardverify.webwrapper.R
import com.google.androidbrowserhelper.trusted.TwaLauncher

internal class BrowserViewModel(
    val browserCapabilities: BrowserCapabilities,
    private val intentChooserTitle: String,
    val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /**
     * Backed by the saved state handle, so the flag that launch sets at its end outlives process
     * recreation.
     */
    var hasLaunched: Boolean by HasLaunchedProperty(this)

    /**
     * Launch a web page via a trusted web activity, or via a browser chooser when trusted web
     * activities are not supported.
     */
    fun launch(
        uri: Uri,
        context: ComponentActivity,
        onResult: (ActivityResult) -> Unit
    ) {
        // Only the trusted web capability takes the TwaLauncher path; every other capability falls
        // back to a plain ACTION_VIEW chooser.
        if (browserCapabilities is BrowserCapabilities.TrustedWeb) {
            TwaLauncher(context).also { twaLauncher ->
                // the launcher's browser service connection is released with the activity
                context.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) twaLauncher.destroy()
                })
            }.launch(
                TrustedWebActivityIntentBuilder(uri)
                    .setAdditionalTrustedOrigins(
                        listOf("https://www.payments.example/", "https://verify-web.storage.example/")
                    ),
                NavigationCallback(onResult),
                null,
                null
            )
        } else {
            // The result of the activity started from the chooser is passed unchanged to onResult.
            val launcher = context.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                onResult(it)
            }
            launcher.launch(Intent.createChooser(Intent(Intent.ACTION_VIEW, uri), intentChooserTitle))
        }
        // Set once either branch has started its launch, whichever path was taken.
        hasLaunched = true
    }

    /**
     * Parse an intent
     */
    fun parseResult(intent: Intent): BrowserResult? {
        // Only an ACTION_VIEW intent in the BROWSABLE category counts as a result; anything else
        // yields null so the caller can ignore it.
        if (intent.action != Intent.ACTION_VIEW) return null
        if (intent.categories?.contains(Intent.CATEGORY_BROWSABLE) != true) return null

        // With no data URI all three values are null, which ends in the invalid-result branch
        // below.
        val result = intent.data?.getQueryParameter("result")
        val reason = intent.data?.getQueryParameter("reason")
        val error = intent.data?.getQueryParameter("error")

        // Example: reason=1 gives UserDismissed; a missing or different reason gives Unknown.
        val cancelReason = when (reason) {
            "1" -> CancelReason.UserDismissed
            else -> CancelReason.Unknown
        }

        // Example: result=failed with no error gives FailureReason("no_error_provided"); a missing
        // result gives Failed with a message ending in null.
        return when (result) {
            "completed" -> BrowserResult.Completed
            "canceled" -> BrowserResult.Canceled(cancelReason)
            "failed" -> BrowserResult.Failed(FailureReason(error ?: "no_error_provided"))
            else -> BrowserResult.Failed(InvalidResultException("Result value was invalid: $result"))
        }
    }

    class Factory(
        private val application: Application,
        owner: SavedStateRegistryOwner
    ) : AbstractSavedStateViewModelFactory(owner, null) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(
            key: String,
            modelClass: Class<T>,
            handle: SavedStateHandle
        ): T {
            val serviceConnector = ServiceConnector(application)
            val connection = ServiceConnector.Connection()
            // binding to the provider's custom tabs service tells whether trusted web activities are supported
            val supportsTrustedWeb = runCatching {
                // Any exception thrown while binding counts as no support.
                CustomTabsClient.bindCustomTabsService(
                    serviceConnector.context,
                    serviceConnector.action.provider,
                    connection
                )
            }.getOrDefault(false)
            // the binding only answers that question, so it is released at once
            if (supportsTrustedWeb) serviceConnector.context.unbindService(connection)
            val browserCapabilities = if (supportsTrustedWeb) {
                BrowserCapabilities.TrustedWeb(serviceConnector.action.provider)
            } else {
                BrowserCapabilities.Unsupported
            }
            val intentChooserTitle = application.getString(R.string.stripe_verify_your_payment)

            // The unchecked cast assumes modelClass is BrowserViewModel, because create ignores
            // both key and modelClass.
            return BrowserViewModel(browserCapabilities, intentChooserTitle, handle) as T
        }
    }
}
