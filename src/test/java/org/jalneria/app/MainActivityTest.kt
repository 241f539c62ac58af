package org.jalneria.app

import android.content.pm.PackageInfo
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Starts the app as a user does, on a device whose WebView is installed. */
fun start(): MainActivity {
    // A current WebView package with a version name is registered before the activity is built, so
    // setup(), which runs the activity's lifecycle, finds an installed WebView.
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "webview"; versionName = "120.0.0" })
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own freshly started
     * activity.
     */
    private val activity = start()
    private val webView = shadowOf(activity.bridge.webView)

    @Test
    fun startRegistersThePluginAndLoadsThePageFromTheAssets() {
        assertNotNull(activity.bridge.getPlugin("Mwa"))
        assertEquals("https://localhost", webView.lastLoadedUrl)
        // The request goes straight to the local server, as a main-frame GET for the root URL
        // would, and the response's data stream carries the page.
        val page = activity.bridge.localServer.shouldInterceptRequest(object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://localhost/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        })
        assertTrue(page.data.reader().readText().contains("<title>Jalneria</title>"))
        assertEquals(0, activity.window.navigationBarColor)
        assertFalse(activity.window.isNavigationBarContrastEnforced)
    }

    @Test
    fun backGoesBackInHistoryOnlyWhenThePageHasNoHandler() {
        // Each row holds the JSON-encoded answer of the page's back handler, whether history
        // exists, and how many goBack calls to expect. Only "none" with history goes back once;
        // "none" without history finishes the activity. The finishing row comes last because
        // isFinishing stays true once finish() is called.
        for ((answer, history, goesBack) in listOf(
            Triple("\"none\"", true, 1), Triple("\"false\"", true, 0), Triple("\"err\"", true, 0), Triple("\"none\"", false, 0),
        )) {
            // The shadow's goBack count accumulates across rows, so each row compares the
            // difference.
            val before = webView.goBackInvocations
            webView.setCanGoBack(history)
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(webView.lastEvaluatedJavascript.contains("__aeonBack"))
            // The shadow does not run scripts, so the test calls the captured callback itself with
            // a quoted string, as evaluateJavascript delivers JSON-encoded values.
            webView.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            assertEquals(answer, goesBack, webView.goBackInvocations - before)
            assertEquals(answer, !history, activity.isFinishing)
        }
    }
}
