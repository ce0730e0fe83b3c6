/*
 * Runs a card verification flow in a browser and returns its outcome to the caller as the "result"
 * extra. onCreate first stores a canceled result. It then either finishes at once with a result
 * parsed from a returning deep link, or builds the verification URL from the "request" params and
 * hands it to the view model to launch. Results that arrive later through onNewIntent replace the
 * stored result and finish the activity.
 */
package com.beldalio.cardverify.webwrapper

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.beldalio.cardverifyui.browser.BrowserResult
import com.beldalio.cardverifyui.browser.BrowserViewModel
import com.beldalio.cardverifyui.browser.CancelReason
import com.beldalio.cardverifyui.browser.CardVerificationSheetParams
import com.beldalio.cardverifyui.browser.Urls

internal class CardVerifyActivity : AppCompatActivity() {

    /**
     * Scoped to this activity, so its hasLaunched state outlives configuration changes.
     */
    private val viewModel: BrowserViewModel by viewModels { BrowserViewModel.Factory(application, this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_card_verify)

        // initially store a canceled result
        setResult(Activity.RESULT_OK, Intent().putExtra("result", BrowserResult.Canceled(CancelReason.Other)))

        // if the application was launched by a deep link from the browser, handle the deep link
        val deepLinkResult = viewModel.parseResult(intent)
        // A non-null parse means this start is the browser's return, so the default canceled
        // result is replaced and no browser is opened.
        when {
            deepLinkResult != null -> {
                setResult(Activity.RESULT_OK, Intent().putExtra("result", deepLinkResult))
                finish()
            }

            else -> {
                // Missing params make verifyUrl null, which finishes with the default canceled
                // result.
                val params = intent.getParcelableExtra<CardVerificationSheetParams>("request")

                // The return address is the fixed return URI with this package name added as one
                // more path segment.
                val verifyUrl = params?.let { verifyUrlParams ->
                    val uri = Urls.CARD_VERIFY_WEB_DEMO_URI
                        .buildUpon()
                        .appendQueryParameter("pk", verifyUrlParams.stripePublishableKey)
                        .appendQueryParameter(
                            "ci",
                            verifyUrlParams.cardImageVerificationIntentId
                        )
                        .appendQueryParameter(
                            "cs",
                            verifyUrlParams.cardImageVerificationIntentSecret
                        )
                        .appendQueryParameter(
                            "rt",
                            Urls.CARD_VERIFY_WEB_RETURN_URI.buildUpon().appendPath(packageName).build().toString()
                        )
                    // Optional values are added only when non-null; otherwise the parameter is
                    // left out of the URL.
                    verifyUrlParams.localization?.let { localization ->
                        uri.appendQueryParameter("lo", localization)
                    }
                    verifyUrlParams.css?.let { css ->
                        uri.appendQueryParameter("css", css)
                    }
                    return@let uri.build()
                }

                when {
                    verifyUrl == null -> {
                        finish()
                    }

                    // Prevents a second browser launch when onCreate runs again for the same view
                    // model.
                    viewModel.hasLaunched -> {
                        // the browser was already launched, so finish
                        finish()
                    }

                    else -> {
                        // The activity finishes with whatever result is stored at completion,
                        // which is the default canceled one unless a deep link replaced it.
                        viewModel.launch(verifyUrl, this) {
                            // when the launcher completes, finish the activity
                            finish()
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A null intent, or one that does not parse, leaves the activity open with its current
        // result.
        when (val result = intent?.let { viewModel.parseResult(it) }) {
            null -> {
                // do nothing
            }

            else -> {
                setResult(Activity.RESULT_OK, Intent().putExtra("result", result))
                finish()
            }
        }
    }
}
