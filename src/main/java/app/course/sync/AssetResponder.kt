/*
 * Answers WebView asset requests by streaming the named file out of the apk's assets, with a
 * content type and a no-cache header. The type comes from the extension table, then from
 * URLConnection's guess by name, then falls back to text/plain. A file that cannot be opened
 * becomes a 404 response.
 */
package app.course.sync

import android.content.res.AssetManager
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import com.galdevex.teachingmate.MainActivity
import java.io.IOException
import java.net.URLConnection

/**
 * Serves the web pages from the assets inside the apk, always without cache.
 */
class AssetResponder(activity: MainActivity) : WebViewAssetLoader.PathHandler {
    val assets = activity.applicationContext.assets

    /**
     * The extension is the text after the last dot, lowercased, so "Index.HTML" maps to text/html.
     * A path with no dot gives an empty extension, which is not in the table.
     */
    override fun handle(path: String): WebResourceResponse = try {
        WebResourceResponse(
            mimeTypes[path.substringAfterLast('.', "").lowercase()]
                ?: URLConnection.guessContentTypeFromName(path)
                ?: "text/plain",
            "utf-8", 200, "OK", noCacheHeaders, assets.open(path, AssetManager.ACCESS_RANDOM),
        )
    } catch (e: IOException) {
        // Any IOException, such as a missing asset, yields the plain 404 instead of an exception
        // reaching the WebView.
        notFoundResponse()
    }

    companion object {
        val noCacheHeaders = mapOf("Cache-Control" to "no-cache")

        fun notFoundResponse(): WebResourceResponse {
            val body = "Not found".toByteArray(Charsets.UTF_8)
            // Each call builds a new stream, because a response body can be read only once.
            return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", noCacheHeaders,
                body.inputStream())
        }

        /** Content types by file extension; other files fall back to guessContentTypeFromName(). */
        val mimeTypes = mapOf(
            "html" to "text/html", "htm" to "text/html",
            "js" to "text/javascript", "mjs" to "text/javascript", "css" to "text/css",
            "json" to "application/json", "map" to "application/json",
            "txt" to "text/plain", "md" to "text/plain", "csv" to "text/csv", "xml" to "application/xml",
            "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "ogg" to "audio/ogg", "wav" to "audio/wav",
            "mp4" to "video/mp4", "webm" to "video/webm",
            "svg" to "image/svg+xml", "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
            "gif" to "image/gif", "webp" to "image/webp", "avif" to "image/avif", "ico" to "image/x-icon",
            "woff2" to "font/woff2", "woff" to "font/woff", "ttf" to "font/ttf", "otf" to "font/otf",
            "pdf" to "application/pdf",
        )
    }
}
