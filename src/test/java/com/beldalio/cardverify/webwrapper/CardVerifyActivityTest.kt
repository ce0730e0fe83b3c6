/*
 * Drives CardVerifyActivity under Robolectric through each way it can start: a request extra, a
 * return link at start, a return link that arrives through newIntent, recreation after launch, and
 * a trusted web activity opened in StandInBrowser. Each test then checks how the activity
 * finishes. The helpers build return links, start the activity and read the result intent's
 * "result" extra. The last test calls BrowserViewModel.parseResult directly to fix how each link
 * maps to a BrowserResult.
 */
package com.beldalio.cardverify.webwrapper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.browser.customtabs.CustomTabsCallback
import androidx.lifecycle.SavedStateHandle
import com.beldalio.cardverifyui.browser.BrowserCapabilities
import com.beldalio.cardverifyui.browser.BrowserResult
import com.beldalio.cardverifyui.browser.BrowserViewModel
import com.beldalio.cardverifyui.browser.CancelReason
import com.beldalio.cardverifyui.browser.CardVerificationSheetParams
import com.beldalio.cardverifyui.browser.InvalidResultException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardVerifyActivityTest {
    /**
     * The null fourth argument leaves its parameter out of the expected page URL, while "dark"
     * shows up there as css=dark.
     */
    private val request = CardVerificationSheetParams("pk_1", "civ_1", "secret_1", null, "dark")

    /**
     * Return links carry ACTION_VIEW and CATEGORY_BROWSABLE; parseResultRules shows that dropping
     * either one makes parseResult return null.
     */
    private fun link(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("stripesdk://scan_return_url/app?$query"))
        .addCategory(Intent.CATEGORY_BROWSABLE)

    /**
     * setClass aims any intent, even a bare ACTION_VIEW link, at CardVerifyActivity, and setup()
     * runs create, start and resume.
     */
    private fun start(intent: Intent) =
        Robolectric.buildActivity(CardVerifyActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), CardVerifyActivity::class.java)).setup()

    /**
     * Every finished path is expected to set RESULT_OK, cancellations included, so the outcome is
     * carried only by the parcelable "result" extra.
     */
    private fun result(activity: Activity): BrowserResult? {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent.getParcelableExtra("result")
    }

    @Test
    fun requestOpensPageThroughChooserAndFinishesWhenItReturns() {
        val activity = start(Intent().putExtra("request", request)).get()
        // With no StandInBrowser installed, the page goes through a chooser started for result,
        // with the page intent as its EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("Choose a browser to verify your payment", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val page = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, page.action)
        // rt is the return link with this app's package as its path, URL-encoded, and the query
        // order pk, ci, cs, rt, css is part of the expected string.
        assertEquals(
            "https://demo-web.example/web-native-demo.html?pk=pk_1&ci=civ_1&cs=secret_1" +
                "&rt=stripesdk%3A%2F%2Fscan_return_url%2Fcom.beldalio.cardverify.webwrapper&css=dark",
            page.dataString
        )
        assertFalse(activity.isFinishing)
        // A chooser result with no data still finishes the activity, without any return link.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noRequestFinishesCanceled() {
        val activity = start(Intent()).get()
        assertTrue(activity.isFinishing)
        assertSame(CancelReason.Other, (result(activity) as BrowserResult.Canceled).reason)
    }

    @Test
    fun returnLinkAtStartWinsOverRequest() {
        // The return link is handled before the request, so the activity finishes with Completed
        // and starts nothing.
        val activity = start(link("result=completed").putExtra("request", request)).get()
        assertTrue(activity.isFinishing)
        assertSame(BrowserResult.Completed, result(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun returnLinkReachesRunningActivity() {
        val controller = start(Intent().putExtra("request", request))
        // A VIEW link that is not the return link and has no BROWSABLE category is ignored, so the
        // activity keeps waiting.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://demo-web.example/")))
        assertFalse(controller.get().isFinishing)
        controller.newIntent(link("result=canceled&reason=1"))
        assertTrue(controller.get().isFinishing)
        assertSame(CancelReason.UserDismissed, (result(controller.get()) as BrowserResult.Canceled).reason)
    }

    @Test
    fun recreatedAfterLaunchFinishesWithoutReopening() {
        val controller = start(Intent().putExtra("request", request))
        assertNotNull(shadowOf(controller.get()).nextStartedActivityForResult)
        // recreate() rebuilds the activity from its saved state, and the new instance finishes
        // instead of opening the page a second time.
        controller.recreate()
        assertTrue(controller.get().isFinishing)
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)
    }

    @Test
    fun requestOpensTrustedWebActivityInBrowserAndFinishesWhenTabHidden() {
        // Installing StandInBrowser gives the package manager a custom tabs service, which turns
        // the launch from a chooser into a trusted web activity in that package.
        val browser = StandInBrowser.install(RuntimeEnvironment.getApplication())
        val activity = start(Intent().putExtra("request", request)).get()
        // Under Robolectric the service connection is delivered on the main looper, so the looper
        // is idled before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(StandInBrowser.PACKAGE, opened.`package`)
        assertTrue(opened.dataString!!.startsWith("https://demo-web.example/web-native-demo.html?pk=pk_1"))
        assertFalse(activity.isFinishing)
        // A TAB_HIDDEN event on the browser session finishes the activity once the looper runs.
        browser.navigate(CustomTabsCallback.TAB_HIDDEN)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun parseResultRules() {
        // Unsupported capabilities and an empty SavedStateHandle are enough to call parseResult
        // without starting an activity.
        val viewModel = BrowserViewModel(BrowserCapabilities.Unsupported, "title", SavedStateHandle())
        fun parse(query: String) = viewModel.parseResult(link(query))
        fun error(query: String) = (parse(query) as BrowserResult.Failed).error

        assertNull(viewModel.parseResult(link("result=completed").setAction(Intent.ACTION_MAIN)))
        assertNull(viewModel.parseResult(link("result=completed").apply { removeCategory(Intent.CATEGORY_BROWSABLE) }))
        assertSame(BrowserResult.Completed, parse("result=completed"))
        assertSame(CancelReason.UserDismissed, (parse("result=canceled&reason=1") as BrowserResult.Canceled).reason)
        // reason=2 falls to Unknown, while reason=1 gives UserDismissed.
        assertSame(CancelReason.Unknown, (parse("result=canceled&reason=2") as BrowserResult.Canceled).reason)
        assertEquals("card_declined", error("result=failed&error=card_declined").message)
        // A failed result with no error parameter still gives Failed, with the message
        // "no_error_provided".
        assertEquals("no_error_provided", error("result=failed").message)
        // An unrecognised result value gives Failed wrapping InvalidResultException, not null.
        assertTrue(error("result=other") is InvalidResultException)
    }
}
