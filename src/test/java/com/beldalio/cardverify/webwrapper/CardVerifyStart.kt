/*
 * Runs CardVerifyActivity once under Robolectric, taking its input from system properties, and
 * prints what it started and how it finished. A -Dlink value wins over -Dpk. With neither set, the
 * activity starts with no extras. After the main looper is idled, it prints the page, the chooser
 * title or the browser package, and then the result.
 */
package com.beldalio.cardverify.webwrapper

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.beldalio.cardverifyui.browser.BrowserResult
import com.beldalio.cardverifyui.browser.CardVerificationSheetParams
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays the caller's part under Robolectric, CardVerifyActivity's host. Run with
 * `mvn -q test -Dtest=CardVerifyStart` and -Dlink=<return link>, or -Dpk, -Dci, -Dcs (and -Dlo,
 * -Dcss) for a request; -Dbrowser=trusted installs the stand-in browser first.
 */
@RunWith(RobolectricTestRunner::class)
class CardVerifyStart {
    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        // The browser is installed before the activity starts, so its custom tabs service can be
        // found when the launch is chosen.
        if (System.getProperty("browser") == "trusted") StandInBrowser.install(application)
        val intent = Intent(application, CardVerifyActivity::class.java)
        val link = System.getProperty("link")
        if (link != null) {
            // The link gets ACTION_VIEW and BROWSABLE, as a return from a browser would, and any
            // -Dpk is then ignored.
            intent.setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).data = Uri.parse(link)
        } else System.getProperty("pk")?.let { pk ->
            val params = CardVerificationSheetParams(
                pk, System.getProperty("ci", ""), System.getProperty("cs", ""), System.getProperty("lo"), System.getProperty("css")
            )
            // A request is attached only when -Dpk is set; ci and cs default to empty strings, and
            // lo and css stay null when unset.
            intent.putExtra("request", params)
        }

        val activity = Robolectric.buildActivity(CardVerifyActivity::class.java, intent).setup().get()
        // Idling lets the service binding and the trusted web activity launch finish before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(application).nextStartedActivity?.let { started ->
            val page = started.getParcelableExtra(Intent.EXTRA_INTENT) ?: started
            println("page: ${page.data}")
            started.getCharSequenceExtra(Intent.EXTRA_TITLE)?.let { println("chooser: $it") }
            started.`package`?.let { println("browser: $it") }
        }
        // An activity that is still running has no result intent yet, so the method prints a
        // message and returns early.
        if (!activity.isFinishing) return println("result: none yet, the activity waits for the return link")
        // A missing extra reaches the else branch and prints "result: null".
        when (val result = shadowOf(activity).resultIntent.getParcelableExtra<BrowserResult>("result")) {
            is BrowserResult.Canceled -> println("result: Canceled, reason ${result.reason.javaClass.simpleName}")
            is BrowserResult.Failed -> println("result: Failed, error ${result.error.message}")
            else -> println("result: ${result?.javaClass?.simpleName}")
        }
    }
}
