package assetmatch

import android.net.Uri
import androidx.webkit.WebViewAssetLoader

/** Matches https URLs on the app's asset host whose path starts with [prefix]. */
class HandlerMatcher(val handler: WebViewAssetLoader.PathHandler, val prefix: String = "/") {
    /** The handler for [url], or null when the URL is not one of this route's. */
    fun toHandler(url: Uri): WebViewAssetLoader.PathHandler? =
        if (url.scheme == "https" && url.host == "appassets.androidplatform.net" &&
            url.path?.startsWith(prefix) == true) handler else null
}
