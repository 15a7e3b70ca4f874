package app.course.sync

import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import assetloader.ContentInterceptor
import com.galdevex.teachingmate.MainActivity
import com.galdevex.teachingmate.R

/**
 * Serves the bundled web app and the stored course files through the
 * routes of [ContentInterceptor], and decides which top-level navigations
 * stay in-app and which are handed to an external activity.
 */
class AssetWebViewClient(
    private val routes: ContentInterceptor,
    private val activity: MainActivity,
) : WebViewClient() {

    /**
     * The WebView renderer runs in its own process and can die while the
     * app itself is fine; the activity is then recreated instead of crashing.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        Log.e(TAG, "WebView renderer gone (crash=${detail.didCrash()}), restarting")
        // The flag is set before recreate() so it is already in effect while the old activity is
        // torn down.
        activity.skipSaveState = true
        activity.recreate()
        // Returning true reports the dead renderer as handled; returning false would let the
        // system kill the app process.
        return true
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        for (route in routes.rules) {
            // The first rule whose handler is non-null wins, so the order of rules matters.
            val handler = route.toHandler(url) ?: continue
            // The prefix is removed as a pattern, like java.lang.String.replaceFirst does.
            val relative = url.path!!.replaceFirst(route.prefix.toRegex(), "")
            // The handler gets the path without leading slashes, e.g. "/course/a.html" with prefix
            // "/course" becomes "a.html".
            return handler.handle(relative.trimStart('/'))
        }
        // Null lets the WebView load the request itself.
        return null
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        // Our own asset host always stays in-app.
        if (url.scheme == "https" && url.host == "appassets.androidplatform.net") {
            return false
        }
        // External links (http(s), mailto, tel) open in their own app.
        if (url.scheme in listOf("http", "https", "mailto", "tel")) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.toast_no_app_for_link, Toast.LENGTH_SHORT).show()
            }
            // The WebView never navigates here, even when no app can open the link.
            return true
        }
        // Any other scheme is dropped: neither loaded nor handed to another app.
        return true
    }

    companion object {
        private const val TAG = "TeachingMate"
    }
}
